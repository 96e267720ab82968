/*
 * Holds a parsed issue: its settings, its articles with their per-orientation layouts and pages,
 * its scenes by id, its table of contents and a status for resource downloads. The constructor
 * takes the fixed parts, while the article list and scene map start empty and are filled through
 * the live collections that getArticles and getScenes return. Page lookups go through Article,
 * which chooses the layout for the current screen orientation with the same chooseLayout rule the
 * document uses. The four setters write straight into the ReaderSettings instance, so every holder
 * of that instance sees the change.
 */
package com.ralvavan.dp.reader.model;

import android.content.Context;
import android.content.res.Configuration;

import com.ralvavan.dp.reader.model.gui.MenuBarDescription;
import com.ralvavan.dp.reader.model.layoutelements.LESubLayoutDescription;
import com.ralvavan.dp.reader.model.layoutelements.LESubLayoutPageDescription;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A parsed issue document (see AVEDocumentController for its file format).
 */
public class AVEDocument {

    private String _documentPath;
    private Constants.AVEDocumentType _documentType;
    private int _pagingMode;
    private boolean _lastPageReadSaved;
    private int _indexForSummaryArticle;
    private ReaderSettings _readerSettings;
    private ReflowSettings _reflowSettings;
    private MenuBarDescription _menuBar;
    private LayoutDescription _verticalLayout;
    private LayoutDescription _horizontalLayout;
    private TocContent _tocContent;
    /**
     * These three start empty or default and are never replaced; callers add to the returned
     * collections directly.
     */
    private List<Article> _articles = new ArrayList<Article>();
    private Map<String, Spread> _scenes = new HashMap<String, Spread>();
    private AVEDocumentStatus _documentStatus = new AVEDocumentStatus();

    /**
     * @param pagingMode 1 when the stack bar shows only the first page of each article
     */
    public AVEDocument(String documentPath, Constants.AVEDocumentType documentType, int pagingMode, boolean lastPageReadSaved,
            int indexForSummaryArticle, ReaderSettings readerSettings, ReflowSettings reflowSettings, MenuBarDescription menuBar,
            LayoutDescription verticalLayout, LayoutDescription horizontalLayout, TocContent tocContent) {
        _documentPath = documentPath;
        _documentType = documentType;
        _pagingMode = pagingMode;
        _lastPageReadSaved = lastPageReadSaved;
        _indexForSummaryArticle = indexForSummaryArticle;
        _readerSettings = readerSettings;
        _reflowSettings = reflowSettings;
        _menuBar = menuBar;
        _verticalLayout = verticalLayout;
        _horizontalLayout = horizontalLayout;
        _tocContent = tocContent;
    }

    /**
     * The vertical layout in portrait and the horizontal one in landscape, else the one there is.
     */
    static LayoutDescription chooseLayout(Context context, LayoutDescription vertical, LayoutDescription horizontal) {
        // Falls back to the only layout present, and gives null when both are null. For example,
        // landscape with only a vertical layout returns vertical, and portrait with both returns
        // vertical.
        boolean landscape = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        if (vertical == null || (landscape && horizontal != null)) {
            return horizontal;
        }
        return vertical;
    }

    public String getDocumentPath() {
        return _documentPath;
    }

    public List<Article> getArticles() {
        return _articles;
    }

    public Article getArticle(int index) {
        return _articles.get(index);
    }

    public Page getPage(Context context, int articleIndex, int pageIndex) {
        // Goes through the article so the page comes from the layout matching the current
        // orientation rather than a stored choice; the article index must be in range or List.get
        // throws.
        return getArticle(articleIndex).getPage(context, pageIndex);
    }

    public LayoutDescription getBestLayout(Context context) {
        return chooseLayout(context, _verticalLayout, _horizontalLayout);
    }

    public boolean isAvailableHLayout() {
        return _horizontalLayout != null;
    }

    public boolean isAvailableVLayout() {
        return _verticalLayout != null;
    }

    public Constants.AVEDocumentType getDocumentType() {
        return _documentType;
    }

    public int getPagingMode() {
        return _pagingMode;
    }

    public boolean isLastPageReadSaved() {
        return _lastPageReadSaved;
    }

    public int getIndexForSummaryArticle() {
        return _indexForSummaryArticle;
    }

    public int getNbrTotalPages() {
        // Counts screens in each article's first layout only, so an article whose layouts differ
        // in page count adds the first one's count; an article with no layouts adds 0.
        int count = 0;
        for (Article article : _articles) {
            count += article.getNbrTotalScreen();
        }
        return count;
    }

    /**
     * @return the names of all pages, in reading order, in each article's first layout.
     */
    public List<String> getPagesNames() {
        List<String> names = new ArrayList<String>();
        for (Article article : _articles) {
            // Unlike getNbrTotalPages, this expects every article to have at least one layout, as
            // get(0) throws on an empty list.
            for (Page page : article.getLayouts().get(0).getPages()) {
                names.add(page.getName());
            }
        }
        return names;
    }

    /**
     * @return the document's menu bar, else the default one; never null.
     */
    public MenuBarDescription getMenuBar() {
        // Built on first call and cached, so later calls return the same default object.
        if (_menuBar == null) {
            _menuBar = MenuBarDescription.getDefaultPDFMenubar(this);
        }
        return _menuBar;
    }

    public TocContent getTocContent() {
        return _tocContent;
    }

    /**
     * @return the screens that carry a scene id (reflow targets lead to them), by scene id.
     */
    public Map<String, Spread> getScenes() {
        return _scenes;
    }

    public ReaderSettings getReaderSettings() {
        return _readerSettings;
    }

    public ReflowSettings getReflowSettings() {
        return _reflowSettings;
    }

    public AVEDocumentStatus getDocumentStatus() {
        return _documentStatus;
    }

    /**
     * Collects every element whose id equals the given one across all articles, layouts and pages,
     * so the same id may appear once per layout; id must not be null since equals is called on it.
     */
    public List<LayoutElementDescription> findLayoutElementDescriptionByIDInAllLayouts(String id) {
        List<LayoutElementDescription> result = new ArrayList<LayoutElementDescription>();
        for (Article article : _articles) {
            for (Layout layout : article.getLayouts()) {
                for (Page page : layout.getPages()) {
                    findInPage(page, id, result);
                }
            }
        }
        return result;
    }

    private static void findInPage(Page page, String id, List<LayoutElementDescription> result) {
        // Background elements are searched before layout elements, and each element is added
        // before any matches inside its sub-layout pages, giving a depth-first order.
        List<LayoutElementDescription> elements = new ArrayList<LayoutElementDescription>(page.getBackgroundElements());
        elements.addAll(page.getLayoutElements());
        for (LayoutElementDescription element : elements) {
            if (id.equals(element.getId())) {
                result.add(element);
            }
            // Sub-layouts hold pages of their own, so the search recurses into each of them at any
            // depth.
            if (element instanceof LESubLayoutDescription) {
                for (LESubLayoutPageDescription subPage : ((LESubLayoutDescription) element).getPages()) {
                    findInPage(subPage, id, result);
                }
            }
        }
    }

    public void setCanZoom(boolean canZoom) {
        // Writes the package-private field directly; these setters need the non-null reader
        // settings given to the constructor.
        _readerSettings._canZoom = canZoom;
    }

    public void setSubLayoutScrollBarsEnable(boolean enable) {
        _readerSettings._subLayoutScrollBarsEnable = enable;
    }

    public void setSubLayoutScrollBarsAlwaysVisible(boolean alwaysVisible) {
        _readerSettings._subLayoutScrollBarsAlwaysVisible = alwaysVisible;
    }

    public void setDisplayGlassPan(boolean display) {
        _readerSettings._displayGlassPan = display;
    }
}
