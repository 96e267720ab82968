/*
 * Pre-renders JPEG previews of the PDF backgrounds of a document's spread pages into a
 * per-document cache folder, one page at a time. render sets up the folder and the display width,
 * then addPage turns each PDF background element that has no cached file yet into a queued
 * RenderedPage, sorted by article, page and element. renderFirst starts a TaskRendering, and each
 * task queues the next one itself when it finishes, preferring entries at or after the page given
 * to changeCurrentPage. Pages whose resources arrive later are added then, and they restart the
 * chain if it has gone idle.
 */
package com.ralvavan.dp.reader.services.rendering;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.RemoteException;
import android.util.Log;

import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Article;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.LEBackgroundPDFStatus;
import com.ralvavan.dp.reader.model.Layout;
import com.ralvavan.dp.reader.model.LayoutDescription;
import com.ralvavan.dp.reader.model.LayoutElementDescription;
import com.ralvavan.dp.reader.model.Page;
import com.ralvavan.dp.reader.model.PageStatus;
import com.ralvavan.dp.reader.model.Spread;
import com.ralvavan.dp.reader.model.Status;
import com.ralvavan.dp.reader.model.layoutelements.LEBackgroundPDFDescription;
import com.ralvavan.utils.DeviceUtils;
import com.ralvavan.utils.SafeHandler;
import com.ralvavan.utils.os.SingleThreadExecutor;
import com.ralvavan.utils.os.Task;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.List;
import java.util.TreeSet;

public class RenderPreviewsEngine {

    /**
     * Live tail view of _renderPDFList from the current page onward, or null. Removing an entry
     * from it also removes that entry from _renderPDFList.
     */
    private TreeSet<RenderedPage> _currentSet;
    private TaskRendering _taskRendering;
    /**
     * True while no rendering chain is running. A page whose resources arrive late restarts
     * rendering only when this is set.
     */
    private boolean _allRendered = true;
    /**
     * Pending previews in RenderedPage.compareTo order. An entry that compares equal to one
     * already present is not added again.
     */
    private TreeSet<RenderedPage> _renderPDFList = new TreeSet<RenderedPage>();
    /**
     * Shorter side of the screen in pixels, set by render. One page of a spread is rendered at
     * this width.
     */
    private int _displayWidth;
    private RenderedPage _playbackHead;
    private Context _context;
    private String _outputDirectoryPath;
    private static RenderPreviewsEngine _instance = null;
    /**
     * Set by releaseInstance while it holds the instance lock. A task checks it before asking for
     * a render.
     */
    private boolean _stopped = false;

    /**
     * Every rendering task runs on this executor, one after another.
     */
    private SingleThreadExecutor _singleThreadExecutor = new SingleThreadExecutor();

    /**
     * Creates the shared engine lazily. releaseInstance clears it, so the next call builds a fresh
     * one.
     */
    public static RenderPreviewsEngine getInstance() {
        if (_instance == null) {
            _instance = new RenderPreviewsEngine();
        }
        return _instance;
    }

    /**
     * Moves rendering priority to the given page. Only the page's first background element is
     * checked, and only a PDF background has any effect.
     */
    public void changeCurrentPage(Page page) {
        int index = 0;
        if (index >= 0) {
            if (page.getBackgroundElements().size() > 0) {
                LayoutElementDescription desc = page.getBackgroundElements().get(index);
                if (desc instanceof LEBackgroundPDFDescription) {
                    // Probe key with element index 0 and no output path, so the tail below starts
                    // at the first element of this page.
                    _playbackHead = new RenderedPage(null, page, (LEBackgroundPDFDescription) desc, index, 0, 0);
                    // TreeSet.tailSet returns a view backed by _renderPDFList, so taking entries
                    // from _currentSet also removes them from the main list.
                    _currentSet = (TreeSet<RenderedPage>) _renderPDFList.tailSet(_playbackHead);
                    // An empty view means nothing is pending from this page onward, so the chain
                    // goes back to the start of the main list.
                    if (_currentSet.size() == 0) {
                        _currentSet = null;
                    }
                }
            }
        }
    }

    /**
     * Registers the PDF backgrounds of one page for rendering. Only Spread pages are handled, and
     * a page whose resources are not available yet is handled again once they are.
     */
    public void addPage(final Page page) {
        if (page.getStatus().isResourcesAvailable()) {
            if (page instanceof Spread) {
                Spread spread = (Spread) page;
                Constants.Size spreadSize = spread.getSize();
                int nbPages = spread.getPages().size();

                // A spread without sub-pages is treated as a single page.
                if (nbPages == 0) {
                    nbPages = 1;
                }

                int spreadScreenWidth = _displayWidth * nbPages;
                int i = 0;
                List<LayoutElementDescription> layoutElements = page.getBackgroundElements();

                for (LayoutElementDescription desc : layoutElements) {

                    Constants.Size pageSize;

                    // Element i is paired with sub-page i. A spread without sub-pages uses its own
                    // size.
                    if (spread.getPages().size() > 0) {
                        pageSize = spread.getPages().get(i).getSize();
                    } else {
                        pageSize = spread.getSize();
                    }
                    // Scales the page to its share of the spread width and keeps its aspect ratio.
                    // For example, with display width 1080, two sub-pages, spread width 2000 and a
                    // page of 1000 by 1400, spreadScreenWidth is 2160, screenWidth is
                    // 1000*2160/2000 = 1080 and screenHeight is 1400*1080/1000 = 1512.
                    int screenWidth = (int) (pageSize.width * spreadScreenWidth / spreadSize.width);
                    int screenHeight = (int) (pageSize.height * screenWidth / pageSize.width);
                    if (desc instanceof LEBackgroundPDFDescription) {
                        // The file name holds the size, article index, index in article and
                        // element index. A different screen size therefore gives a new file and
                        // does not reuse an old one.
                        String outputPath = _outputDirectoryPath + File.separator + screenWidth + "x" + screenHeight + "_" + page.getArticleIndex() + "-"
                                + page.getIndexInArticle() + "-" + i + ".jpg";
                        File file = new File(outputPath);
                        ((LEBackgroundPDFDescription) desc).setPreviewWidth(screenWidth);
                        ((LEBackgroundPDFDescription) desc).setPreviewHeight(screenHeight);
                        // An existing file is used as it is and marked Loaded without being
                        // rendered again.
                        if (!file.exists()) {
                            _renderPDFList.add(new RenderedPage(outputPath, page, (LEBackgroundPDFDescription) desc, i, screenWidth, screenHeight));
                        } else {
                            ((LEBackgroundPDFDescription) desc).setPDFPreviewPath(outputPath);
                            ((LEBackgroundPDFStatus) desc.getStatus()).setPreviewState(Status.LoadState.Loaded);
                        }
                    }
                    // Counts every background element, not only PDF ones, so i stays aligned with
                    // both the element list and the sub-pages.
                    i++;
                }
            }
        } else {
            // The listener removes itself before re-adding the page, so it fires only once for
            // each page.
            page.getStatus().addPropertyChangeListener(PageStatus.Properties.RESOURCESAVAILABLE.toString(), new PropertyChangeListener() {

                @Override
                public void propertyChange(PropertyChangeEvent event) {
                    page.getStatus().removePropertyChangeListener(PageStatus.Properties.RESOURCESAVAILABLE.toString(), this);
                    addPage(page);
                    // Once the chain has ended, nothing would pick up the new entries, so
                    // rendering is started again.
                    if (_allRendered) {
                        renderFirst();
                    }
                }
            });
        }
    }

    /**
     * Sets the context, output folder and display width that addPage and the tasks use. It then
     * queues every page of each article's best layout and starts the chain.
     */
    public void render(Context context, AVEDocument document) {
        File file = new File(document.getDocumentPath());

        _context = context;
        _outputDirectoryPath = context.getCacheDir().getPath() + File.separator + file.getName() + File.separator + ".previews";

        File outputDir = new File(_outputDirectoryPath);
        if (!outputDir.exists()) {
            outputDir.mkdirs();
        }
        Point screenSize = DeviceUtils.getDisplaySize(context);
        // Taking the minimum makes the preview size the same in either orientation.
        _displayWidth = Math.min(screenSize.x, screenSize.y);
        List<Article> articles = document.getArticles();
        for (Article article : articles) {
            LayoutDescription layoutDesc = article.getBestLayout(context);
            Layout layout = article.getLayout(layoutDesc);
            List<Page> pages = layout.getPages();
            for (Page page : pages) {
                addPage(page);
            }
        }
        renderFirst();
    }

    /**
     * Restarts the chain from the first pending preview and cancels any running task. With nothing
     * pending it only marks rendering as done.
     */
    private void renderFirst() {
        if (_renderPDFList.size() > 0) {
            _allRendered = false;
        } else {
            _allRendered = true;
        }
        if (!_allRendered) {
            if (_taskRendering != null) {
                _taskRendering.cancelAll();
            }
            RenderedPage nextRenderedPage = _renderPDFList.first();
            // The entry is removed before rendering, so later selections cannot pick the same page
            // again.
            _renderPDFList.remove(nextRenderedPage);
            _taskRendering = new TaskRendering(nextRenderedPage);
            _taskRendering.executeOnExecutor(_singleThreadExecutor);
        }
    }

    /**
     * Cancels the running task and drops all pending previews. _currentSet is a view of the list,
     * so it empties too.
     */
    public void stopRendering() {
        if (_taskRendering != null) {
            _taskRendering.cancelAll();
        }
        if (_renderPDFList != null) {
            _renderPDFList.clear();
        }
    }

    /**
     * Takes the same lock as TaskRendering.doInBackground, so this cannot overlap a task that is
     * requesting a render. Because _stopped is set first, any later task skips its request.
     */
    public static void releaseInstance() {
        if (_instance != null) {
            synchronized (_instance) {
                _instance._stopped = true;
                _instance.stopRendering();
                PdfRendererClient.releaseInstance();
                _instance = null;
            }
        }
    }

    /**
     * Queue entry for one background element of one page: where to write the JPEG, and at what
     * pixel size.
     */
    class RenderedPage implements Comparable<RenderedPage> {
        String _outputPath;
        Page _page;
        LEBackgroundPDFDescription _pdfDescription;
        int _pageIndex;
        boolean _isRendered = false;
        int _width;
        int _height;

        public RenderedPage(String outputPath, Page page, LEBackgroundPDFDescription pdfDescription, int pageIndex, int width, int height) {
            _outputPath = outputPath;
            _page = page;
            _pageIndex = pageIndex;
            _pdfDescription = pdfDescription;
            _width = width;
            _height = height;
        }

        /**
         * Orders by article index, then index in article, then element index. Two entries equal on
         * all three count as one entry in a TreeSet.
         */
        @Override
        public int compareTo(RenderedPage another) {
            int res = Integer.valueOf(_page.getArticleIndex()).compareTo(another._page.getArticleIndex());
            if (res == 0) {
                res = Integer.valueOf(_page.getIndexInArticle()).compareTo(another._page.getIndexInArticle());
                if (res == 0) {
                    res = Integer.valueOf(_pageIndex).compareTo(another._pageIndex);
                }
            }
            return res;
        }
    }

    /**
     * Renders one queued preview through PdfRendererClient and, once that is done, starts the next
     * one.
     */
    class TaskRendering extends Task<RenderedPage, Object> {

        public TaskRendering(RenderedPage data) {
            super(data);
        }

        @Override
        public Object doInBackground() {
            synchronized (RenderPreviewsEngine.this) {
                if (!_stopped) {
                    // The PDF page index comes from the description, and the output size comes
                    // from addPage.
                    PdfRendererClient.getInstance(_context).getPageBitmap(_data._pdfDescription.getFileSource().getAbsoluteFilePath(), _data._outputPath, _data._pdfDescription.getPageIndex(), _data._width, _data._height,
                            new RendererListener() {

                                @Override
                                public void onRendered(Bitmap bmp) {
                                }

                                @Override
                                public void onRendered(final String outputPath) {
                                    // Recording the result and choosing the next page both run
                                    // through SafeHandler, not on the executor thread.
                                    SafeHandler.getInstance().post(new Runnable() {

                                        @Override
                                        public void run() {
                                            File f = new File(outputPath);
                                            // A missing file is only logged. The element keeps its
                                            // previous state, and the chain still moves on.
                                            if (f.exists()) {
                                                _data._pdfDescription.setPDFPreviewPath(outputPath);
                                                _data._pdfDescription.getStatus().setPreviewState(Status.LoadState.Loaded);
                                            } else {
                                                Log.e("RenderPreviewsEngine", "Cannot render page:" + outputPath);
                                            }
                                            // A cancelled task picks no successor. This is how
                                            // renderFirst and stopRendering replace a running
                                            // chain.
                                            if (!isCancelled()) {
                                                TaskRendering rendering = null;
                                                // Entries from the current page onward go first.
                                                // When that view is used up, the chain continues
                                                // from the start of the main list, and _currentSet
                                                // is set to null so this fallback stays in effect.
                                                if (_currentSet == null || _currentSet.size() == 0) {
                                                    if (_renderPDFList.size() > 0) {
                                                        RenderedPage nextRenderedPage = _renderPDFList.first();
                                                        _renderPDFList.remove(nextRenderedPage);
                                                        rendering = new TaskRendering(nextRenderedPage);
                                                        _currentSet = null;
                                                    } else {
                                                        // Nothing is left anywhere, so the chain ends. A
                                                        // page added later will restart it.
                                                        _allRendered = true;
                                                    }
                                                } else {
                                                    RenderedPage nextRenderedPage = _currentSet.first();
                                                    _currentSet.remove(nextRenderedPage);
                                                    rendering = new TaskRendering(nextRenderedPage);
                                                }
                                                if (rendering != null) {
                                                    rendering.executeOnExecutor(_singleThreadExecutor);
                                                }
                                            }
                                        }
                                    });
                                }

                                @Override
                                public void onException(Exception ex) {
                                    // Only a RemoteException retries the same page, in a new task.
                                    // Other exceptions skip this page and restart from the list.
                                    if (ex instanceof RemoteException) {
                                        // The retry reuses the same entry and starts directly from
                                        // the listener, without going through the handler.
                                        TaskRendering rendering = new TaskRendering(_data);
                                        rendering.executeOnExecutor(_singleThreadExecutor);
                                    } else {
                                        SafeHandler.getInstance().post(new Runnable() {

                                            @Override
                                            public void run() {
                                                if (!isCancelled()) {
                                                    renderFirst();
                                                }
                                            }
                                        });
                                    }
                                }
                            });
                }
            }
            return null;
        }

        @Override
        public void postExecute(Object result) {
        }
    }

}
