package com.ralvavan.dp.reader.parser;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Article;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.FileSource;
import com.ralvavan.dp.reader.model.Layout;
import com.ralvavan.dp.reader.model.LayoutDescription;
import com.ralvavan.dp.reader.model.LayoutElementDescription;
import com.ralvavan.dp.reader.model.Page;
import com.ralvavan.dp.reader.model.Reader;
import com.ralvavan.dp.reader.model.ReaderSettings;
import com.ralvavan.dp.reader.model.ReadingMotion;
import com.ralvavan.dp.reader.model.ReflowSettings;
import com.ralvavan.dp.reader.model.Spread;
import com.ralvavan.dp.reader.model.TocContent;
import com.ralvavan.dp.reader.model.actions.AveActionDescription;
import com.ralvavan.dp.reader.model.actions.AveActionPopupFullScreen;
import com.ralvavan.dp.reader.model.actions.AveActionStartGallery;
import com.ralvavan.dp.reader.model.gui.BrowseBarDescription;
import com.ralvavan.dp.reader.model.gui.MenuBarDescription;
import com.ralvavan.dp.reader.model.gui.MenuBarItemDescription;
import com.ralvavan.dp.reader.model.gui.SpreadBarDescription;
import com.ralvavan.dp.reader.model.gui.SpreadScreenViewDescription;
import com.ralvavan.dp.reader.model.gui.StackBarDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEBackgroundPDFDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEImageDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEMarkerDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEPhysicsLightDescription;
import com.ralvavan.dp.reader.model.layoutelements.LESubLayoutDescription;
import com.ralvavan.dp.reader.model.layoutelements.LESubLayoutPageDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEWebViewDescription;
import com.ralvavan.dp.reader.model.layoutelements.physics.PhysicsBody;
import com.ralvavan.dp.reader.model.layoutelements.physics.PhysicsCollisionAction;
import com.ralvavan.dp.reader.model.layoutelements.physics.PhysicsShape;
import com.ralvavan.dp.reader.model.layoutelements.specific.BayardType;
import com.ralvavan.dp.reader.model.layoutelements.specific.LEDefinitionDescription;
import com.ralvavan.dp.reader.model.locations.ReaderLocation;
import com.ralvavan.utils.crypto.InputStreamFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Parses an issue folder into an AVEDocument.
 *
 * <p>The folder (the extracted issue package) holds {@value #DOCUMENT_FILE_NAME}, an XML file read
 * through InputStreamFactory, and the files it names by paths relative to the folder. An optional
 * metadata.properties beside it is read by MetaDataPersistance. Attributes in brackets are optional,
 * with their default; colours are "#RRGGBB" or "#AARRGGBB"; frames (x, y, w, h) are fractions of
 * the page (default 0, 0, 1, 1); sizes are in points.
 *
 * <pre>
 * document  type=Mag|PDF [Mag] pagingMode [0] saveLastPageRead [false] summaryArticle [0]
 *           pageCaption=PageIndex|PageName [PageIndex] guidedNavigation [false] rmDetector [false]
 *   reflow     [readingMode 0 (1 guided navigation)] [menuBarButton] [reflowToPdfZoomed] [chainedScene]
 *   menubar    [color #222222] [translucent false] [height 48 dips] [barType 0]   (none: a default bar)
 *     item       type (the reader's action code, see MenuBarItemDescription) [label] [textColor #FFFFFF]
 *                + for type 10 one action child
 *   layout     orientation=V|H width height [stackBar false]
 *     spreadbar  [height 90] [position 0 bottom, 1 top] [alwaysVisible false]
 *                [itemStrokeColor itemTextColor itemTextStrokeColor: colours of the page grid]
 *     stackbar   [height 90] [position 0] [alwaysVisible false]       (one of the two bars, or none)
 *   toc        [title]
 *     entry      title [subtitle] [preview image] [article page spread: where it leads] + entries
 *   text       title file (an HTML reflow text)
 *     target     id scene (the scene id of the screen the target leads to)
 *   article    [title]
 *     page       layout=V|H width height [name] [thumbnail: paths joined by ';', one per sub-page]
 *                [preview] [alignment 4 (0..8, a 3x3 grid)] [contentMode -1 (2 fits the layout)]
 *                [scene: the scene id of this screen]
 *       subpage    name width height [thumbnail] [preview]     (the pages of a spread)
 *       motion     type ("711", "730", ...) + frame             (reading motions, in reading order)
 *       pdf        file page (from 0) [id] + frame                (background)
 *       image      id file + frame
 *       webview    id url (a web address, or a file of the folder) + frame
 *       marker     id channel + frame
 *       definition id word definition [theme DEFAULT] [image] [imagePosition LEFT|TOP, LEFT] + frame
 *       sublayout  id [vertical false] + frame
 *         page       width height [name] + the elements of a page
 *       physics    id world (id of the element bodies stay in) [gravity 9.8] [startBounce 1]
 *                  [dragNDrop false] [maze false] [accelerometer false] + frame
 *         body       id img (id of the element it moves) name [enable true] [static false]
 *                    [fixedRot false] [draggable false] [dropable false] [angle 0 degrees]
 *                    [damping 0] [category 1] [mask 65535]
 *           shape      type=circle|square [compound false] [frame: element id for compound]
 *                      [sensor false] [density 1] [friction 0.3] [elasticity 0.5]
 *         collision  type=contact|contactEnd|TouchUpInside first second (body names) + actions
 * actions, children of a menu item or a collision:
 *   popup      target (id of the element shown full screen)
 *   gallery    [image] [mode 0]
 * </pre>
 * A GUI file set with setGuiXmlPath has a root element whose menubar replaces the document's.
 */
public class AVEDocumentController {

    public static final String DOCUMENT_FILE_NAME = "document.xml";

    private static final String LOG_TAG = "AVEDocumentController";

    public interface OnAVEDocumentParsedListener {
        void onAVEDocumentParsed(boolean result, AVEDocument document);
    }

    private Context _context;
    private String _documentPath;
    private String _guiXmlPath;
    private OnAVEDocumentParsedListener _onDocumentParsedListener;
    private List<Reader> _readers = new ArrayList<Reader>();
    private ReaderSettings _readerSettings;

    public AVEDocumentController(Context context, String documentPath) {
        _context = context;
        _documentPath = documentPath;
    }

    public void setGuiXmlPath(String guiXmlPath) {
        _guiXmlPath = guiXmlPath;
    }

    public void setOnDocumentParsedListener(OnAVEDocumentParsedListener listener) {
        _onDocumentParsedListener = listener;
    }

    /**
     * @return the reflow texts of the parsed document.
     */
    public List<Reader> getReaders() {
        return _readers;
    }

    /**
     * Parses on a background thread; the listener gets the result on the main thread, (false, null)
     * when the document can't be read.
     */
    public void parseDocumentAsync() {
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                AVEDocument document = null;
                try {
                    document = parseDocument();
                } catch (Exception e) {
                    Log.e(LOG_TAG, "Can't parse " + _documentPath, e);
                }
                final AVEDocument result = document;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (_onDocumentParsedListener != null) {
                            _onDocumentParsedListener.onAVEDocumentParsed(result != null, result);
                        }
                    }
                });
            }
        }).start();
    }

    private static Element read(String path) throws Exception {
        return AVEDocumentParserFactory.getInstance().parse(InputStreamFactory.getInstance().createInputStream(path));
    }

    private AVEDocument parseDocument() throws Exception {
        Element root = read(new File(_documentPath, DOCUMENT_FILE_NAME).getPath());
        Element gui = _guiXmlPath != null ? read(_guiXmlPath) : root;
        _readerSettings = new ReaderSettings(Constants.PageCaptionSummary.valueOf(attr(root, "pageCaption", "PageIndex")),
                flag(root, "guidedNavigation", false), flag(root, "rmDetector", false));
        Element reflow = child(root, "reflow");
        ReflowSettings reflowSettings = reflow == null ? new ReflowSettings(0, false, false, false) : new ReflowSettings(num(reflow, "readingMode", 0),
                flag(reflow, "menuBarButton", false), flag(reflow, "reflowToPdfZoomed", false), flag(reflow, "chainedScene", false));
        LayoutDescription vertical = null;
        LayoutDescription horizontal = null;
        for (Element element : children(root, "layout")) {
            LayoutDescription layout = parseLayout(element);
            if (layout.getOrientation() == LayoutDescription.LAYOUT_ORIENTATION_VERTICAL) {
                vertical = layout;
            } else {
                horizontal = layout;
            }
        }
        Element toc = child(root, "toc");
        AVEDocument document = new AVEDocument(_documentPath, Constants.AVEDocumentType.valueOf("AVEDocumentType" + attr(root, "type", "Mag")),
                num(root, "pagingMode", 0), flag(root, "saveLastPageRead", false), num(root, "summaryArticle", 0), _readerSettings, reflowSettings,
                parseMenuBar(child(gui, "menubar")), vertical, horizontal, toc == null ? null : parseToc(toc));

        for (Element element : children(root, "text")) {
            Reader reader = new Reader(attr(element, "title", ""), path(element, "file"));
            for (Element target : children(element, "target")) {
                reader.getSceneIdByTargetId().put(target.getAttribute("id"), target.getAttribute("scene"));
            }
            _readers.add(reader);
        }

        int verticalIndex = 0;
        int horizontalIndex = 0;
        for (Element element : children(root, "article")) {
            Article article = new Article(attr(element, "title", ""));
            int articleIndex = document.getArticles().size();
            for (Element pageElement : children(element, "page")) {
                boolean isHorizontal = "H".equals(pageElement.getAttribute("layout"));
                LayoutDescription layoutDescription = isHorizontal ? horizontal : vertical;
                Layout layout = article.getLayout(layoutDescription);
                if (layout == null) {
                    layout = new Layout(layoutDescription);
                    article.getLayouts().add(layout);
                }
                String index = String.valueOf(isHorizontal ? horizontalIndex++ : verticalIndex++);
                int indexInArticle = layout.getPages().size();
                Spread spread = new Spread(layoutDescription, _readerSettings, articleIndex, indexInArticle, index, attr(pageElement, "name", ""),
                        path(pageElement, "thumbnail"), path(pageElement, "preview"), size(pageElement), num(pageElement, "alignment", 4),
                        num(pageElement, "contentMode", -1));
                for (Element subPage : children(pageElement, "subpage")) {
                    spread.getPages().add(new Page(layoutDescription, _readerSettings, articleIndex, indexInArticle, index, attr(subPage, "name", ""),
                            path(subPage, "thumbnail"), path(subPage, "preview"), size(subPage), 4, -1));
                }
                for (Element motion : children(pageElement, "motion")) {
                    spread.getReadingMotions().add(new ReadingMotion(motion.getAttribute("type"), frame(motion)));
                }
                if (pageElement.hasAttribute("scene")) {
                    document.getScenes().put(pageElement.getAttribute("scene"), spread);
                }
                parseElements(pageElement, spread);
                layout.getPages().add(spread);
            }
            document.getArticles().add(article);
        }
        return document;
    }

    private LayoutDescription parseLayout(Element element) {
        BrowseBarDescription browseBar = null;
        Element spreadBar = child(element, "spreadbar");
        Element stackBar = child(element, "stackbar");
        if (spreadBar != null) {
            SpreadScreenViewDescription screenView = null;
            if (spreadBar.hasAttribute("itemTextColor")) {
                screenView = new SpreadScreenViewDescription(color(spreadBar, "itemStrokeColor", -1), color(spreadBar, "itemTextColor", Color.WHITE),
                        color(spreadBar, "itemTextStrokeColor", Color.BLACK));
            }
            browseBar = new SpreadBarDescription(num(spreadBar, "height", 90), num(spreadBar, "position", 0), flag(spreadBar, "alwaysVisible", false),
                    screenView);
        } else if (stackBar != null) {
            browseBar = new StackBarDescription(num(stackBar, "height", 90), num(stackBar, "position", 0), flag(stackBar, "alwaysVisible", false));
        }
        int orientation = "H".equals(element.getAttribute("orientation")) ? LayoutDescription.LAYOUT_ORIENTATION_HORIZONTAL
                : LayoutDescription.LAYOUT_ORIENTATION_VERTICAL;
        return new LayoutDescription(orientation, size(element), browseBar, flag(element, "stackBar", false));
    }

    private MenuBarDescription parseMenuBar(Element element) {
        if (element == null) {
            return null;
        }
        MenuBarDescription menuBar = new MenuBarDescription(color(element, "color", 0xFF222222), flag(element, "translucent", false),
                num(element, "height", 48), num(element, "barType", 0));
        for (Element item : children(element, "item")) {
            List<AveActionDescription> actions = new ArrayList<AveActionDescription>();
            parseActions(item, actions);
            menuBar.getItems().add(new MenuBarItemDescription(num(item, "type", 0), attr(item, "label", null), color(item, "textColor", Color.WHITE),
                    actions.isEmpty() ? null : actions.get(0)));
        }
        return menuBar;
    }

    private TocContent parseToc(Element element) {
        ReaderLocation location = null;
        if (element.hasAttribute("article")) {
            location = new ReaderLocation(num(element, "article", 0), num(element, "page", 0), num(element, "spread", 0));
        }
        TocContent toc = new TocContent(attr(element, "title", ""), attr(element, "subtitle", ""), path(element, "preview"), location);
        for (Element entry : children(element, "entry")) {
            toc.getChildren().add(parseToc(entry));
        }
        return toc;
    }

    /**
     * Adds the background and layout elements of a page element to its model.
     */
    private void parseElements(Element pageElement, Page page) {
        for (Element element : children(pageElement, null)) {
            LayoutElementDescription description = parseElement(element, page);
            if (description instanceof LEBackgroundPDFDescription) {
                page.getBackgroundElements().add(description);
            } else if (description != null) {
                page.getLayoutElements().add(description);
            }
        }
    }

    private LayoutElementDescription parseElement(Element element, Page page) {
        String id = attr(element, "id", null);
        Constants.Rect frame = frame(element);
        Constants.Size pageSize = page.getSize();
        LayoutElementDescription description;
        String name = element.getTagName();
        if (name.equals("pdf")) {
            description = new LEBackgroundPDFDescription(id, frame, pageSize, new FileSource(path(element, "file")), num(element, "page", 0));
        } else if (name.equals("image")) {
            description = new LEImageDescription(id, frame, pageSize, path(element, "file"));
        } else if (name.equals("webview")) {
            String url = element.getAttribute("url");
            description = new LEWebViewDescription(id, frame, pageSize, url.contains("://") ? url : "file://" + path(element, "url"));
        } else if (name.equals("marker")) {
            description = new LEMarkerDescription(id, frame, pageSize, element.getAttribute("channel"));
        } else if (name.equals("definition")) {
            description = new LEDefinitionDescription(id, frame, pageSize, element.getAttribute("word"), element.getAttribute("definition"),
                    BayardType.valueOf(attr(element, "theme", "DEFAULT")), path(element, "image"),
                    LEDefinitionDescription.ImagePosition.valueOf(attr(element, "imagePosition", "LEFT")));
        } else if (name.equals("sublayout")) {
            LESubLayoutDescription subLayout = new LESubLayoutDescription(id, frame, pageSize);
            for (Element pageElement : children(element, "page")) {
                LESubLayoutPageDescription subPage = new LESubLayoutPageDescription(page.getBestLayout(_context), _readerSettings, page.getArticleIndex(),
                        subLayout.getPages().size(), page.getIndex(), attr(pageElement, "name", ""), size(pageElement), flag(element, "vertical", false));
                parseElements(pageElement, subPage);
                subLayout.getPages().add(subPage);
            }
            description = subLayout;
        } else if (name.equals("physics")) {
            description = parsePhysics(element, id, frame, pageSize);
        } else {
            return null;
        }
        return description;
    }

    private LEPhysicsLightDescription parsePhysics(Element element, String id, Constants.Rect frame, Constants.Size pageSize) {
        LEPhysicsLightDescription physics = new LEPhysicsLightDescription(id, frame, pageSize, element.getAttribute("world"),
                fnum(element, "gravity", 9.8f), fnum(element, "startBounce", 1f), flag(element, "dragNDrop", false), flag(element, "maze", false),
                flag(element, "accelerometer", false));
        for (Element bodyElement : children(element, "body")) {
            PhysicsBody body = new PhysicsBody(bodyElement.getAttribute("id"), bodyElement.getAttribute("img"), bodyElement.getAttribute("name"),
                    flag(bodyElement, "enable", true), flag(bodyElement, "static", false), flag(bodyElement, "fixedRot", false),
                    flag(bodyElement, "draggable", false), flag(bodyElement, "dropable", false), fnum(bodyElement, "angle", 0),
                    fnum(bodyElement, "damping", 0), num(bodyElement, "category", 1), num(bodyElement, "mask", 0xFFFF));
            for (Element shape : children(bodyElement, "shape")) {
                body.getShapeList().add(new PhysicsShape(PhysicsShape.ShapeType.valueOf(attr(shape, "type", "circle").toUpperCase()),
                        flag(shape, "compound", false), attr(shape, "frame", null), flag(shape, "sensor", false), fnum(shape, "density", 1),
                        fnum(shape, "friction", 0.3f), fnum(shape, "elasticity", 0.5f)));
            }
            physics.getBodyList().add(body);
        }
        for (Element collisionElement : children(element, "collision")) {
            PhysicsCollisionAction collision = new PhysicsCollisionAction(collisionElement.getAttribute("type"), collisionElement.getAttribute("first"),
                    collisionElement.getAttribute("second"));
            physics.getCollisionList().add(collision);
            parseActions(collisionElement, physics.getAction().getAveActionsList(collision));
        }
        return physics;
    }

    private static void parseActions(Element element, List<AveActionDescription> actions) {
        for (Element action : children(element, null)) {
            if (action.getTagName().equals("popup")) {
                actions.add(new AveActionPopupFullScreen(action.getAttribute("target")));
            } else if (action.getTagName().equals("gallery")) {
                AveActionStartGallery gallery = new AveActionStartGallery();
                gallery.setImageStarter(attr(action, "image", null));
                gallery.setMode(num(action, "mode", 0));
                actions.add(gallery);
            }
        }
    }

    /**
     * @return the absolute paths of the folder's files named by the attribute (joined by ';'), or
     *         null when it is absent.
     */
    private String path(Element element, String name) {
        if (!element.hasAttribute(name)) {
            return null;
        }
        StringBuilder paths = new StringBuilder();
        for (String path : element.getAttribute(name).split(";")) {
            paths.append(paths.length() > 0 ? ";" : "").append(new File(_documentPath, path).getPath());
        }
        return paths.toString();
    }

    private static String attr(Element element, String name, String defaultValue) {
        return element.hasAttribute(name) ? element.getAttribute(name) : defaultValue;
    }

    private static int num(Element element, String name, int defaultValue) {
        return element.hasAttribute(name) ? Integer.parseInt(element.getAttribute(name)) : defaultValue;
    }

    private static float fnum(Element element, String name, float defaultValue) {
        return element.hasAttribute(name) ? Float.parseFloat(element.getAttribute(name)) : defaultValue;
    }

    private static boolean flag(Element element, String name, boolean defaultValue) {
        return element.hasAttribute(name) ? Boolean.parseBoolean(element.getAttribute(name)) : defaultValue;
    }

    private static int color(Element element, String name, int defaultValue) {
        return element.hasAttribute(name) ? Color.parseColor(element.getAttribute(name)) : defaultValue;
    }

    private static Constants.Rect frame(Element element) {
        return new Constants.Rect(fnum(element, "x", 0), fnum(element, "y", 0), fnum(element, "w", 1), fnum(element, "h", 1));
    }

    private static Constants.Size size(Element element) {
        return new Constants.Size(fnum(element, "width", 0), fnum(element, "height", 0));
    }

    /**
     * @return the child elements with that tag name, or all of them for a null name.
     */
    private static List<Element> children(Element element, String name) {
        List<Element> children = new ArrayList<Element>();
        for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && (name == null || name.equals(node.getNodeName()))) {
                children.add((Element) node);
            }
        }
        return children;
    }

    private static Element child(Element element, String name) {
        List<Element> children = children(element, name);
        return children.isEmpty() ? null : children.get(0);
    }
}
