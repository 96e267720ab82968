/*
 * Builds the glasspane's top menu bar and the bookmark list shown in it. createGlasspaneBar runs
 * its setup once. It creates a BookmarkAdapter and a MenuView driven by an anonymous
 * MenuBarImplementation. That implementation forwards user actions to the BookmarkManager, the
 * ReaderView and the global event dispatcher. Bookmark add and remove callbacks, and
 * page-navigation callbacks, reload the adapter and refresh the view. The adapter reads bookmarks
 * on a worker thread and applies them through _menuBarView.post, so the view must exist before the
 * first reload.
 */
package com.ralvavan.dp.reader.glasspane;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.ralvavan.dp.bookmarks.BookmarkManager;
import com.ralvavan.dp.bookmarks.model.Bookmark;
import com.ralvavan.dp.bookmarks.model.BookmarkIssue;
import com.ralvavan.dp.bookmarks.model.BookmarkNote;
import com.ralvavan.dp.reader.ClippingToolActivity;
import com.ralvavan.dp.reader.engine.OnReaderQuitRequest;
import com.ralvavan.dp.reader.engine.ReaderGlobalListener;
import com.ralvavan.dp.reader.engine.ReaderView;
import com.ralvavan.dp.reader.engine.navigation.LayoutContainer;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Article;
import com.ralvavan.dp.reader.model.Page;
import com.ralvavan.events.DispatchEvent;
import com.ralvavan.events.DispatchEvent2;
import com.ralvavan.events.DispatchListenersManager;
import com.ralvavan.utils.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Custom glasspane bar implementation.
 */
public class MenuBar extends Glasspane.GlasspaneBar {

    /**
     * Menubar implementation.
     * Contains methods to be called as well as informational methods.
     */
    public static interface MenuBarImplementation {
        /**
         * Bookmark a page if this one is not bookmarked.
         * Otherwise, remove the bookmark of this page.
         */
        public void toggleBookmarkForCurrentPage();

        /**
         * Is the current page bookmarked ?
         * @return True if current page is book marked.
         */
        public boolean isCurrentPageBookmarked();

        /**
         * Quit the reader.
         */
        public void quitReader();

        /**
         * Start the clipping tool.
         */
        public void startClippingTool();

        /**
         * Return all the bookmark for the current document.
         */
        public BookmarkAdapter getDocumentBookmarks();

        /**
         * Goto page in article.
         */
        public void gotoPage(int articleIndex, int pageIndex);

        /**
         * Get the number of pages in an article.
         */
        public int getNumPagesInArticle(int articleIndex);

        /**
         * Show TOC.
         */
        public void showTOC(boolean isVisible, boolean animate);

        /**
         * Toggle TOC visibility
         */
        public void toggleTOC();
    }

    /**
     * The bar view.
     */
    MenuView _menuBarView;

    /**
     * Bookmark adapter.
     */
    BookmarkAdapter _bookmarkAdapter;

    /**
     * Creates a new instance of MenuBar.
     */
    public MenuBar(Glasspane parent) {
        super(parent);
    }

    /**
     * BookmarkAdapter.
     */
    public class BookmarkAdapter extends BaseAdapter {

        /**
         * Its contents are replaced by update inside a runnable posted to the bar view, and are
         * also changed directly by remove.
         */
        List<Bookmark> _bookmarks = new ArrayList<Bookmark>();
        BookmarkManager _manager;
        String _issueID;
        AVEDocument _doc;
        Context _context;

        public BookmarkAdapter(Context context, final BookmarkManager manager, final String issueID, final AVEDocument doc) {
            _context = context;
            _manager = manager;
            _issueID = issueID;
            _doc = doc;
        }

        /**
         * Uses the page's thumbnail path, and falls back to its preview path when the thumbnail
         * path is null or empty.
         */
        public String getPageThumbPath(int articleIndex,int pageIndex){
            Page p = _doc.getPage(_context, articleIndex, pageIndex);
            String path = p.getThumbnailFilePath();
            if (StringUtils.isNullOrEmpty(path)){
                path = p.getPreviewFilePath();
            }
            return path;
        }

        /**
         * Fetches the issue's bookmarks off the main thread and sorts a copy by Bookmark's natural
         * ordering. It then posts the swap to the view's thread. If the manager has no
         * BookmarkIssue for this ID, nothing is posted and the list keeps its previous contents.
         */
        private void update() {
            new Thread(new Runnable() {

                @Override
                public void run() {
                    BookmarkIssue bookmarkIssue = _manager.getBookmarkIssue(_issueID);
                    if (bookmarkIssue != null) {
                        // The sort works on a copy, so the manager's own list keeps its order.
                        final List<Bookmark> sorted = new ArrayList<Bookmark>(bookmarkIssue.getBookmarks());
                        Collections.sort(sorted);
                        _menuBarView.post(new Runnable() {

                            @Override
                            public void run() {
                                // Clear, refill and notify run in one posted runnable, so the
                                // adapter is refreshed in a single step. The menu view is
                                // refreshed after it.
                                _bookmarks.clear();
                                _bookmarks.addAll(sorted);
                                BookmarkAdapter.this.notifyDataSetChanged();
                                _menuBarView.update();
                            }
                        });
                    }
                }
            }).start();
        }

        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {
            // A recycled row is reused as is; reuse() rebinds it to this bookmark's thumbnail path
            // and its article and page IDs.
            if (convertView == null) {
                convertView = _menuBarView.new BookmarkView(_context);
            }
            final Bookmark bookmark = _bookmarks.get(pos);
            int aid = bookmark.getArticleId();
            int pid = bookmark.getPageId();
            String path = getPageThumbPath(aid, pid);
            ((MenuView.BookmarkView) convertView).reuse(path, aid, pid);
            return convertView;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }


        @Override
        public long getItemId(int position) {
            // Combines the two IDs into one number; for example, article 3 and page 7 give 3007.
            // The result differs per bookmark only while page IDs stay below 1000.
            return _bookmarks.get(position).getArticleId() * 1000 + _bookmarks.get(position).getPageId();
        }


        @Override
        public Object getItem(int pos) {
            return _bookmarks.get(pos);
        }

        /**
         * Get the number of bookmarks for the currently selected issue.
         *
         * @return The number of bookmarks for the currently selected issue.
         */
        @Override
        public int getCount() {
            return _bookmarks.size();
        }

        /**
         * Remove items from the bookmark manager.
         *
         * @param positions The list of positions to be removed.
         */
        public void remove(int[] positions) {
            for (int pos : positions) {
                Bookmark bk = _bookmarks.get(pos);
                if (bk != null) {
                    _manager.remove(bk);
                    _bookmarks.remove(pos);
                }
            }
            // One removal notification is sent for the whole batch, after every position has been
            // handled.
            _manager.performBookmarRemoved();
        }

        /**
         * (documentPage) -&gt; (bookmarkPosition).
         *
         * @return the bookmarkPosition, -1 if not exists in AdapterList
         */
        public int getAdapterPositionForDocumentPosition(int articleId, int pageId) {
            // Scans linearly and returns the index of the first bookmark matching both IDs, or -1
            // if none matches.
            int bookmarkIndex = -1;
            for (int i = 0; i < _bookmarks.size(); i++) {
                Bookmark bookmark = _bookmarks.get(i);
                int bookmarkArticleId = bookmark.getArticleId();
                int bookmarkPageId = bookmark.getPageId();

                if (bookmarkArticleId == articleId && bookmarkPageId == pageId) {
                    bookmarkIndex = i;
                    break;
                }
            }
            return bookmarkIndex;
        }
    }

    /**
     * Menu bar implementation.
     */
    private MenuBarImplementation buildImpl(final Context context, final String issueID, final AVEDocument doc, final ReaderView readerView, final BookmarkManager bookmarkManager) {
        // Each method works on the values captured from createGlasspaneBar, not on fields passed
        // in later.
        MenuBarImplementation result = new MenuBarImplementation() {

            @Override
            public void toggleBookmarkForCurrentPage() {
                // A non-null current bookmark means the current page is bookmarked, so the toggle
                // removes that bookmark. Otherwise it creates one with an empty string, and in
                // both cases it then fires the matching notification.
                Bookmark bk = bookmarkManager.getCurrentBookmark();
                if (bk == null) {
                    bookmarkManager.createOrUpdateBookmark("");
                    bookmarkManager.performBookmarkAdded();
                } else {
                    bookmarkManager.remove(bk);
                    bookmarkManager.performBookmarRemoved();
                }
            }

            @Override
            public boolean isCurrentPageBookmarked() {
                return bookmarkManager.getCurrentBookmark() != null;
            }

            @Override
            public void quitReader() {
                // The quit goes through the dispatcher to every registered OnReaderQuitRequest
                // listener; the bar does not close the reader itself.
                DispatchListenersManager.getInstance().perform(new DispatchEvent<OnReaderQuitRequest>(OnReaderQuitRequest.class) {
                    @Override
                    public void dispatch(OnReaderQuitRequest listener) {
                        listener.onQuitCurrentReaderRequest();
                    }
                });
            }

            @Override
            public void startClippingTool() {
                // The glasspane starts fading out before the clipping activity is launched.
                getGlasspane().startFadeAnimation(false);
                ClippingToolActivity.start(context, readerView, null);
            }

            @Override
            public BookmarkAdapter getDocumentBookmarks() {
                return _bookmarkAdapter;
            }

            @Override
            public void gotoPage(int articleIndex, int pageIndex) {
                // Navigates first, then hides the glasspane; the bar mode's bookmark item has none.
                readerView.goToPageInArticle(articleIndex, pageIndex);
                if (getGlasspane() != null) {
                    getGlasspane().startFadeAnimation(false);
                }
            }

            @Override
            public int getNumPagesInArticle(int articleIndex) {
                return doc.getArticle(articleIndex).getNbrTotalScreen();
            }

            @Override
            public void showTOC(final boolean isVisible, final boolean animate) {
                // The two flags are passed as extra arguments to perform and arrive boxed in
                // dispatch.
                DispatchListenersManager.getInstance().perform(new DispatchEvent2<OnTocRequest, Boolean, Boolean>(OnTocRequest.class) {
                        @Override
                        public void dispatch(OnTocRequest listener, Boolean isVisible, Boolean animate) {
                            listener.setTocVisibility(isVisible, animate);
                        }
                    }, isVisible, animate);
            }

            @Override
            public void toggleTOC() {
                DispatchListenersManager.getInstance().perform(new DispatchEvent<OnTocRequest>(OnTocRequest.class) {
                        @Override
                        public void dispatch(OnTocRequest listener) {
                            listener.toggleToc();
                        }
                    });
            }

        };
        return result;
    }

    @Override
    public View createGlasspaneBar(final Context context, final String issueID, final AVEDocument doc, final ReaderView readerView) {
        // Setup runs only on the first call; later calls return the same view and ignore their
        // arguments.
        if (_menuBarView == null) {
            final BookmarkManager bookmarkManager = BookmarkManager.getInstance(context);
            // The manager is a shared instance, so it is initialized with this issue only if it is
            // not initialized already.
            if (!bookmarkManager.isInitialized()) {
                bookmarkManager.initialize(issueID);
            }
            // The adapter must exist before buildImpl, because getDocumentBookmarks returns this
            // field.
            _bookmarkAdapter = new BookmarkAdapter(context, bookmarkManager, issueID, doc);

            _menuBarView = createMenuView(context, buildImpl(context, issueID, doc, readerView, bookmarkManager));
            // BEGIN places the bar at the top of GlasspaneLayout, at full width and its wrapped
            // height.
            _menuBarView.setLayoutParams(new GlasspaneLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, GlasspaneLayout.LayoutParams.Position.BEGIN));
            _menuBarView.setBackgroundColor(0x80000000);
            // Consume touches so they don't reach the views below the bar
            _menuBarView.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });

            // Only bookmark add and remove trigger a reload; the note callbacks are left empty.
            bookmarkManager.setBookmarkItemListener(new BookmarkManager.BookmarkItemListener() {
                @Override
                public void onBookmarkNoteAdded(Bookmark bookmark) {

                }

                @Override
                public void onBookmarkNoteRemoved(Bookmark bookmark) {

                }

                @Override
                public void onBookmarkAdded(BookmarkNote bookmark) {
                    _bookmarkAdapter.update();
                }

                @Override
                public void onBookmarkRemoved(BookmarkNote bookmark) {
                    _bookmarkAdapter.update();
                }
            });

            // On each navigation, the manager is told the current article and page, with their
            // title and name, so getCurrentBookmark and isCurrentPageBookmarked reflect the new
            // page. The view is then refreshed for that position.
            readerView.getGlobalListener().addOnGoToPageInArticleListener(new ReaderGlobalListener.OnGoToPageInArticleListener() {
                @Override
                public void onGoToPageInArticle(LayoutContainer sender, int articleIndex, int pageIndex) {
                    Article a = doc.getArticle(articleIndex);
                    Page p = a.getPage(context, pageIndex);
                    bookmarkManager.isAtPage(articleIndex, pageIndex, a.getTitle(), p.getName());
                    _menuBarView.update(articleIndex, pageIndex);
                }
            });
            // The initial load runs only after _menuBarView is assigned, because update posts its
            // result through that view.
            _bookmarkAdapter.update();
        }

        return _menuBarView;
    }

    /**
     * @return the view of the bar, which the bar mode's bookmark item reduces to its bookmark button
     */
    protected MenuView createMenuView(Context context, MenuBarImplementation implementation) {
        return new MenuView(context, implementation);
    }

    @Override
    public void onBarFadeOut() {
        // The fade-out is forwarded only after the bar has been created.
        if (_menuBarView != null) {
            _menuBarView.fadeOut();
        }
    }
}
