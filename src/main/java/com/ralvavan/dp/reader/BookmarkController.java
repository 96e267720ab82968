package com.ralvavan.dp.reader;

import android.view.View;

import com.ralvavan.dp.bookmarks.BookmarkManager;
import com.ralvavan.dp.reader.engine.OnPageChangeListener;
import com.ralvavan.dp.reader.engine.ReaderView;
import com.ralvavan.dp.reader.engine.ReaderViewAbs;
import com.ralvavan.dp.reader.model.Article;

/**
 * Bookmarks of the bar mode: tells the bookmark manager the page the reader shows and has the bar manager
 * show the bookmark bar for a while after a page change that no scroll is making.
 */
public class BookmarkController implements OnPageChangeListener {

    private static BookmarkController sInstance;

    private final ReaderView _readerView;
    private final BookmarkManager _manager;
    private ReaderBarManager _barManager;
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
        return false;
    }

    public void setScreenChanged(boolean screenChanged) {
        _screenChanged = screenChanged;
    }

    /**
     * No menu item of its own: the menu bar builds its items.
     */
    public View createView(int action) {
        return null;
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
}
