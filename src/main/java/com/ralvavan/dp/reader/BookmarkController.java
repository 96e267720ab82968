package com.ralvavan.dp.reader;

import android.content.Context;
import android.view.View;

import com.ralvavan.dp.bookmarks.BookmarkManager;
import com.ralvavan.dp.reader.engine.OnPageChangeListener;
import com.ralvavan.dp.reader.engine.ReaderView;
import com.ralvavan.dp.reader.engine.ReaderViewAbs;
import com.ralvavan.dp.reader.glasspane.MenuBar;
import com.ralvavan.dp.reader.glasspane.MenuView;
import com.ralvavan.dp.reader.model.Article;

/**
 * Bookmarks of the bar mode: tells the bookmark manager the page the reader shows, has the bar manager
 * show the bookmark bar for a while after a page change that no scroll is making, and makes the view of
 * the menu bar's bookmarks item: the glasspane menu's bookmark button and popup, which lists the issue's
 * bookmarks and notes, goes to one and deletes one.
 */
public class BookmarkController implements OnPageChangeListener {

    /**
     * The action code of the menu bar's bookmarks item.
     */
    private static final int ACTION_BOOKMARKS = 8;

    private static BookmarkController sInstance;

    private final ReaderView _readerView;
    private final String _uniqueId;
    private final BookmarkManager _manager;
    private ReaderBarManager _barManager;
    private BookmarkMenuView _menuView;
    private boolean _screenChanged;
    private boolean _bookmarkBarShowed;
    private boolean _scrolling;

    private final Runnable _showBookmarkBar = new Runnable() {
        @Override
        public void run() {
            if (_barManager != null && !_scrolling && !_bookmarkBarShowed) {
                _barManager.showBookmarkBarOnPageSelected();
            }
        }
    };

    private BookmarkController(ReaderView readerView, String uniqueId) {
        _readerView = readerView;
        _uniqueId = uniqueId;
        _manager = BookmarkManager.getInstance(readerView.getContext());
        _manager.initialize(uniqueId);
        readerView.addPageChangeListener(this);
    }

    public static BookmarkController getInstance(ReaderView readerView, String uniqueId) {
        if (sInstance == null) {
            sInstance = new BookmarkController(readerView, uniqueId);
        }
        return sInstance;
    }

    public static void releaseInstance() {
        if (sInstance != null) {
            sInstance.cancelShowingBookmarBar();
            sInstance = null;
        }
        BookmarkManager.releaseInstance();
    }

    public boolean isBookmarkManagerInitialized() {
        return _manager.isInitialized();
    }

    public void setBarManager(ReaderBarManager barManager) {
        _barManager = barManager;
    }

    public boolean isPopupShowing() {
        return _menuView != null && _menuView.isPopupShowing();
    }

    public void setScreenChanged(boolean screenChanged) {
        _screenChanged = screenChanged;
    }

    /**
     * @return the view of the bookmarks item, null for the items the menu bar builds
     */
    public View createView(int action) {
        if (action != ACTION_BOOKMARKS) {
            return null;
        }
        return new MenuBar(null) {
            @Override
            protected MenuView createMenuView(Context context, MenuBarImplementation implementation) {
                return _menuView = new BookmarkMenuView(context, implementation);
            }
        }.createGlasspaneBar(_readerView.getContext(), _uniqueId, _readerView.getAVEDocument(), _readerView);
    }

    public void cancelShowingBookmarBar() {
        _readerView.removeCallbacks(_showBookmarkBar);
    }

    public void setBookmarkBarShowed(boolean showed) {
        _bookmarkBarShowed = showed;
    }

    public void setScolling(boolean scrolling) {
        _scrolling = scrolling;
    }

    public void showBookmarkBarOnPageScrolled() {
        cancelShowingBookmarBar();
        _readerView.post(_showBookmarkBar);
    }

    @Override
    public void onPageSelected(ReaderViewAbs sender, int articleIndex, int pageIndex, boolean isChangedByGesture, ReaderViewAbs.NavigationDirection direction) {
        Article article = _readerView.getAVEDocument().getArticle(articleIndex);
        _manager.isAtPage(articleIndex, pageIndex, article.getTitle(), article.getPage(_readerView.getContext(), pageIndex).getName());
        _bookmarkBarShowed = false;
        if (!isChangedByGesture || _screenChanged) {
            _screenChanged = false;
            showBookmarkBarOnPageScrolled();
        }
    }

    /**
     * The glasspane menu's view with its bookmark button alone.
     */
    private static class BookmarkMenuView extends MenuView {

        BookmarkMenuView(Context context, MenuBar.MenuBarImplementation implementation) {
            super(context, implementation);
        }

        @Override
        protected void buildUI() {
            super.buildUI();
            removeAllViews();
            addView(_bookmarkButton);
        }

        boolean isPopupShowing() {
            return _bookmarkPopup.isShowing();
        }
    }
}
