/*
 * Shows one page at a time and rebuilds the page on every move. showPage checks the target, tears
 * down the current LayoutPagerPage and unhooks its elements from the event well. It then builds,
 * loads and starts a new page, hooks its elements' event-well listeners, and tells the
 * page-change, go-to-page and page-load listeners, in that order. The view owns an
 * EventWellLayout, which it registers as the shared well and keeps above the page. It relays each
 * gesture's start and end to the current page container, in container coordinates.
 */
package com.ralvavan.dp.reader.engine;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.view.ViewGroup;

import com.ralvavan.dp.reader.engine.navigation.LayoutContainer;
import com.ralvavan.dp.reader.engine.navigation.LayoutPagerPage;
import com.ralvavan.dp.reader.engine.navigation.Pager;
import com.ralvavan.dp.reader.engine.navigation.SnapDirectionType;
import com.ralvavan.dp.reader.layoutelements.LayoutElement;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Article;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.ReadingMotion;
import com.ralvavan.dp.reader.model.Spread;
import com.ralvavan.dp.reader.model.locations.ReaderLocation;
import com.ralvavan.dp.reader.readingmotion.ReadingMotionNavigator;
import com.ralvavan.dp.reader.widget.pager.eventwell.PagerLayoutEventWell;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Shows the document one page at a time: articles follow each other horizontally and the pages
 * of an article vertically, in the layout that fits the screen. Its EventWellLayout takes the
 * gestures the pages leave; they turn pages, zoom, and reach the current page's listeners.
 */
public class ReaderView extends ReaderViewAbs implements Pager, EventWellLayout.GlobalGestureListener {

    public interface OnPageLoadListener {
        void currentPageLoaded(LayoutContainer sender, int index);
    }

    private AVEDocument _document;
    private EventWellLayout _eventWell;
    private ReaderGlobalListener _globalListener = new ReaderGlobalListener();
    private AveActionController _aveActionController;
    private LayoutPagerPage _currentPage;
    /**
     * Both indices are -1 until the first page is shown, so showPage never mistakes a first move
     * for the page already showing.
     */
    private int _articleIndex = -1;
    private int _pageIndex = -1;
    private CopyOnWriteArrayList<OnPageLoadListener> _pageLoadListeners = new CopyOnWriteArrayList<OnPageLoadListener>();
    private CopyOnWriteArrayList<OnPageChangeListener> _pageChangeListeners = new CopyOnWriteArrayList<OnPageChangeListener>();

    public ReaderView(Context context, AVEDocument document) {
        super(context);
        _document = document;
        _eventWell = new EventWellLayout(context);
        // Makes this reader's well the one that EventWellLayout.getInstance returns.
        EventWellLayout.setInstance(_eventWell);
        // The pager receiver is added first, so element receivers added later are offered gestures
        // before it.
        _eventWell.addViewToReceiveEvents(new PagerLayoutEventWell(this));
        _eventWell.addViewToHandelGesture(this);
        addView(_eventWell);
        _aveActionController = new AveActionController(context, document);
        // The reading motion navigator is a shared instance; the latest ReaderView built takes it
        // over.
        ReadingMotionNavigator.getInstance().setReaderView(this);
    }

    /**
     * Locks the screen to the orientation of the document's only layout, or frees it.
     */
    public static void applyOrientation(Activity activity, AVEDocument document) {
        int orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        if (!document.isAvailableHLayout()) {
            orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        } else if (!document.isAvailableVLayout()) {
            orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        }
        activity.setRequestedOrientation(orientation);
    }

    public AVEDocument getAVEDocument() {
        return _document;
    }

    public int getCurrentArticleIndex() {
        return _articleIndex;
    }

    public int getCurrentPageIndex() {
        return _pageIndex;
    }

    public LayoutContainer getCurrentLayoutContainer() {
        return _currentPage == null ? null : _currentPage.getLayoutContainer();
    }

    public EventWellLayout getEventWellLayout() {
        return _eventWell;
    }

    /**
     * Takes the event well out of this view, for the caller to place it.
     */
    public View removeEventWellLayout() {
        // A well that is already detached is returned as it is.
        if (_eventWell.getParent() != null) {
            ((ViewGroup) _eventWell.getParent()).removeView(_eventWell);
        }
        return _eventWell;
    }

    public ReaderGlobalListener getGlobalListener() {
        return _globalListener;
    }

    public ReadingMotionNavigator getReadingMotionNavigator() {
        return ReadingMotionNavigator.getInstance();
    }

    public AveActionController getAveActionController() {
        return _aveActionController;
    }

    public void addOnPageLoadListener(OnPageLoadListener listener) {
        _pageLoadListeners.addIfAbsent(listener);
    }

    public void removeOnCurrentPageLoadListener(OnPageLoadListener listener) {
        _pageLoadListeners.remove(listener);
    }

    public void addPageChangeListener(OnPageChangeListener listener) {
        _pageChangeListeners.addIfAbsent(listener);
    }

    /**
     * Pages are counted in the article's best layout for the current context, so the count can
     * differ with orientation.
     */
    private int getPageCount(int articleIndex) {
        Article article = _document.getArticle(articleIndex);
        return article.getLayout(article.getBestLayout(getContext())).getPages().size();
    }

    public void goToPageInArticle(int articleIndex, int pageIndex) {
        goToPageInArticle(articleIndex, pageIndex, true);
    }

    /**
     * @param pageIndex a page of the article, or -1 for its first page
     */
    public void goToPageInArticle(int articleIndex, int pageIndex, boolean withAnimation) {
        // -1, or any negative index, becomes 0, the first page.
        showPage(articleIndex, Math.max(0, pageIndex), false, NavigationDirection.NONE);
    }

    public void goToPageInSpreadInArticle(int articleIndex, int pageIndex, int spreadIndex, Object unused, boolean withAnimation) {
        goToPageInArticle(articleIndex, pageIndex, withAnimation);
    }

    public void goToLocation(ReaderLocation location) {
        goToLocation(location, true);
    }

    public void goToLocation(ReaderLocation location, boolean withAnimation) {
        goToPageInSpreadInArticle(location.getArticleIndex(), location.getPageIndex(), location.getSpreadIndex(), null, withAnimation);
    }

    public void goToNextArticle() {
        // Past the last article, or before the first, showPage ignores the move.
        showPage(_articleIndex + 1, 0, false, NavigationDirection.NEXT);
    }

    public void goToPreviousArticle() {
        showPage(_articleIndex - 1, 0, false, NavigationDirection.PREVIOUS);
    }

    /**
     * Shows the screen of a scene, zoomed on its reading motions.
     */
    public void goToSceneInArticle(String sceneId, int articleIndex, List<ReadingMotion> readingMotions) {
        Spread scene = _document.getScenes().get(sceneId);
        if (scene != null) {
            // The scene's index in its article is used as the page index.
            goToPageInArticle(articleIndex, scene.getIndexInArticle(), false);
            if (!readingMotions.isEmpty()) {
                // Only the first reading motion's frame is shown.
                getCurrentLayoutContainer().showFrame(readingMotions.get(0).getRelativeFrame());
            }
        }
    }

    /**
     * Turns to the next or previous article (horizontally) or page of the article.
     */
    public void turn(boolean horizontal, NavigationDirection direction) {
        // Any direction other than NEXT steps back, NONE included.
        int step = direction == NavigationDirection.NEXT ? 1 : -1;
        if (horizontal) {
            // A horizontal turn lands on page 0 of the neighbouring article; a vertical turn stays
            // in the article and stops at its ends.
            showPage(_articleIndex + step, 0, true, direction);
        } else {
            showPage(_articleIndex, _pageIndex + step, true, direction);
        }
    }

    private void showPage(int articleIndex, int pageIndex, boolean byGesture, NavigationDirection direction) {
        // Out-of-range or unchanged targets do nothing, and no listener is called; with 3
        // articles, for example, article index 3 or -1 returns here. The article bounds are
        // checked before getPageCount, which needs a valid article.
        if (articleIndex < 0 || articleIndex >= _document.getArticles().size() || pageIndex < 0 || pageIndex >= getPageCount(articleIndex)
                || (articleIndex == _articleIndex && pageIndex == _pageIndex)) {
            return;
        }
        if (_currentPage != null) {
            // Element receivers are removed before the container is destroyed, so the well stops
            // offering gestures to elements that are gone.
            for (LayoutElement<?> element : _currentPage.getLayoutContainer().getLayoutElements()) {
                _eventWell.removeViewToReceiveEvents(element.getEventWellListener());
            }
            _currentPage.getLayoutContainer().destroy();
            removeView(_currentPage);
        }
        _articleIndex = articleIndex;
        _pageIndex = pageIndex;
        // A new page is built for every move. Its model is set before it is added, preloaded,
        // loaded and started.
        _currentPage = new LayoutPagerPage(getContext());
        _currentPage.buildUI();
        _currentPage.updateModel(_document.getPage(getContext(), articleIndex, pageIndex));
        // Index 0 places the page below the event well, so the well is drawn above it and gets
        // touches first.
        addView(_currentPage, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        LayoutContainer container = _currentPage.getLayoutContainer();
        for (LayoutElement<?> element : container.getLayoutElements()) {
            // Elements without a listener are skipped; each remaining listener goes to the front
            // of the well's list, so later elements are offered gestures ahead of earlier ones.
            if (element.getEventWellListener() != null) {
                _eventWell.addViewToReceiveEvents(element.getEventWellListener());
            }
        }
        // The move's direction is mapped to a snap direction for preloading; direct jumps use
        // NONE.
        _currentPage.preload(direction == NavigationDirection.NEXT ? SnapDirectionType.NEXT
                : direction == NavigationDirection.PREVIOUS ? SnapDirectionType.PREVIOUS : SnapDirectionType.NONE);
        _currentPage.load();
        _currentPage.start();
        // Page-change listeners, such as StatController, hear of the page before the global
        // go-to-page and page-load listeners.
        for (OnPageChangeListener listener : _pageChangeListeners) {
            listener.onPageSelected(this, articleIndex, pageIndex, byGesture, direction);
        }
        _globalListener.performGoToPageInArticle(container, articleIndex, pageIndex);
        for (OnPageLoadListener listener : _pageLoadListeners) {
            listener.currentPageLoaded(container, pageIndex);
        }
    }

    /**
     * @param p a point of the event well
     * @return the same point in the current page container
     */
    public Constants.Point toContainerPoint(Constants.Point p) {
        // For example, with the well at window (0,100) and the container at (0,150), the well
        // point (10,20) becomes (10,-30). This needs a current container.
        int[] well = new int[2];
        int[] container = new int[2];
        _eventWell.getLocationInWindow(well);
        getCurrentLayoutContainer().getLocationInWindow(container);
        return new Constants.Point(p.x + well[0] - container[0], p.y + well[1] - container[1]);
    }

    @Override
    public void onGestureHandled(ITouchEventWell eventWell, ITouchEventWell.GestureType gestureType, ITouchEventWell.GestureDirection gestureDirection,
            Constants.Point p) {
        // Skipped before the first page is shown and after release.
        if (getCurrentLayoutContainer() != null) {
            getCurrentLayoutContainer().performCatchBeginGesture(gestureType, gestureDirection, toContainerPoint(p));
        }
    }

    @Override
    public void onGestureEnded(ITouchEventWell eventWell, ITouchEventWell.GestureType gestureType, ITouchEventWell.GestureDirection gestureDirection) {
        if (getCurrentLayoutContainer() != null) {
            getCurrentLayoutContainer().performCatchEndGesture(gestureType, gestureDirection);
        }
    }

    /**
     * No engine part starts an activity for a result.
     */
    public boolean isRequestCodeTargeted(int requestCode) {
        return false;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * Fits the current page again to the view's size.
     */
    public void forceRefresh() {
        // Skipped until the page has been laid out with a width.
        if (_currentPage != null && _currentPage.getWidth() > 0) {
            _currentPage.getLayoutContainer().initBounds(new Constants.Rect(0, 0, _currentPage.getWidth(), _currentPage.getHeight()));
        }
    }

    public void showScrollBars(boolean show) {
        setHorizontalScrollBarEnabled(show);
        setVerticalScrollBarEnabled(show);
    }

    public void onPause() {
        if (_currentPage != null) {
            _currentPage.getLayoutContainer().pause();
        }
    }

    public void onResume() {
        if (_currentPage != null) {
            _currentPage.start();
        }
    }

    /**
     * Stopping pauses the page, just as onPause does.
     */
    public void onStop() {
        onPause();
    }

    public void onDestroy() {
        release();
    }

    /**
     * Destroys the current page and lets the reading motion navigator go.
     */
    public void release() {
        // The article and page indices aren't reset here, so showPage still treats the last page
        // as the one showing.
        if (_currentPage != null) {
            _currentPage.getLayoutContainer().destroy();
            removeView(_currentPage);
            _currentPage = null;
        }
        // Also stops the shared reading motion navigator.
        ReadingMotionNavigator.getInstance().stop();
    }
}
