/*
 * Tours the zones of the current page one at a time and then crosses into the next or previous
 * pages and articles. A gesture handler records the container and motion with
 * onReadingMotionDetected, and start finds that motion in the container's Spread. next and
 * previous then move the shared index within the page's list. At either end of the list they
 * change page through the ReaderView and refresh the container. setReaderView must be called
 * before any step leaves the current page.
 */
package com.ralvavan.dp.reader.readingmotion;

import com.ralvavan.dp.reader.engine.ReaderView;
import com.ralvavan.dp.reader.engine.navigation.LayoutContainer;
import com.ralvavan.dp.reader.model.ReadingMotion;
import com.ralvavan.dp.reader.model.Spread;

import java.util.Collections;
import java.util.List;

/**
 * Steps through the reading motions of the pages in reading order: each step zooms the page on
 * the next zone and darkens the rest; past a page's last zone it goes on to the next page.
 */
public class ReadingMotionNavigator {

    public enum ReadingMotionDirection {
        NONE, NEXT, PREVIOUS
    }

    private static ReadingMotionNavigator sInstance;

    private ReaderView _readerView;
    private LayoutContainer _container;
    private ReadingMotion _detected;
    /**
     * -1 means no zone is shown; next() from -1 shows index 0.
     */
    private int _index = -1;
    private boolean _running;
    private boolean _pageChanging;

    public static synchronized ReadingMotionNavigator getInstance() {
        if (sInstance == null) {
            sInstance = new ReadingMotionNavigator();
        }
        return sInstance;
    }

    public static synchronized void releaseInstance() {
        sInstance = null;
    }

    public void setReaderView(ReaderView readerView) {
        _readerView = readerView;
    }

    /**
     * A reading motion was found under a gesture.
     */
    public void onReadingMotionDetected(LayoutContainer container, ReadingMotion readingMotion) {
        _container = container;
        _detected = readingMotion;
    }

    public ReadingMotion getDetectedReadingMotion() {
        return _detected;
    }

    public boolean isRunning() {
        return _running;
    }

    public boolean isPageChanging() {
        return _pageChanging;
    }

    /**
     * When there is no container, or the page model is not a Spread, this returns an empty list,
     * so any step goes straight to a page change.
     */
    private List<ReadingMotion> motions() {
        return _container != null && _container.getPageModel() instanceof Spread ? ((Spread) _container.getPageModel()).getReadingMotions()
                : Collections.<ReadingMotion> emptyList();
    }

    /**
     * Starts at the detected reading motion; NEXT or PREVIOUS first steps from it.
     */
    public void start(ReadingMotionDirection direction) {
        // indexOf gives -1 for a null motion or one not on this page, and the clamp turns that
        // into the first motion. For example, a detected motion at index 2 with NEXT sets _index
        // to 2 and then shows index 3.
        int index = Math.max(0, motions().indexOf(_detected));
        _running = true;
        if (direction == ReadingMotionDirection.NEXT) {
            _index = index;
            next();
        } else if (direction == ReadingMotionDirection.PREVIOUS) {
            _index = index;
            previous();
        } else {
            show(index);
        }
    }

    /**
     * True while a later motion, page or article exists; the target page may still have no
     * motions, in which case changePage stops there.
     */
    public boolean hasNext() {
        return _running && (_index + 1 < motions().size() || _readerView.getCurrentPageIndex() + 1 < pageCount()
                || _readerView.getCurrentArticleIndex() + 1 < _readerView.getAVEDocument().getArticles().size());
    }

    public boolean hasPrevious() {
        return _running && (_index > 0 || _readerView.getCurrentPageIndex() > 0 || _readerView.getCurrentArticleIndex() > 0);
    }

    private int pageCount() {
        return _readerView.getAVEDocument().getArticle(_readerView.getCurrentArticleIndex()).getNbrTotalScreen();
    }

    public void next() {
        // The steps are tried in order: the next motion on the page, then the next page in the
        // article, then the first page of the next article, and otherwise stop.
        if (_index + 1 < motions().size()) {
            show(_index + 1);
        } else if (_readerView.getCurrentPageIndex() + 1 < pageCount()) {
            changePage(_readerView.getCurrentArticleIndex(), _readerView.getCurrentPageIndex() + 1, false);
        } else if (_readerView.getCurrentArticleIndex() + 1 < _readerView.getAVEDocument().getArticles().size()) {
            changePage(_readerView.getCurrentArticleIndex() + 1, 0, false);
        } else {
            stop();
        }
    }

    public void previous() {
        if (_index > 0) {
            show(_index - 1);
        } else if (_readerView.getCurrentPageIndex() > 0) {
            changePage(_readerView.getCurrentArticleIndex(), _readerView.getCurrentPageIndex() - 1, true);
        } else if (_readerView.getCurrentArticleIndex() > 0) {
            int article = _readerView.getCurrentArticleIndex() - 1;
            // This is the last page of the previous article; for example, an article with 5
            // screens gives page 4.
            changePage(article, _readerView.getAVEDocument().getArticle(article).getNbrTotalScreen() - 1, true);
        } else {
            stop();
        }
    }

    /**
     * Goes to a page and on to its first (or last) reading motion; a page without any ends the
     * navigation.
     */
    private void changePage(int articleIndex, int pageIndex, boolean last) {
        // isPageChanging reports true only while this method runs, which includes the page switch
        // below.
        _pageChanging = true;
        // The mask must be cleared on the old container here, because _container is replaced just
        // after the page change.
        removeMask();
        _readerView.goToPageInArticle(articleIndex, pageIndex);
        // The container is refreshed after the switch so that motions() reads the new page's list.
        _container = _readerView.getCurrentLayoutContainer();
        List<ReadingMotion> motions = motions();
        if (motions.isEmpty()) {
            stop();
        } else {
            // Going backward lands on the page's last zone, so that previous continues in reverse
            // order.
            show(last ? motions.size() - 1 : 0);
        }
        _pageChanging = false;
    }

    private void show(int index) {
        _index = index;
        _detected = motions().get(index);
        _container.setMask(_detected.getRelativeFrame());
        _container.showFrame(_detected.getRelativeFrame());
    }

    /**
     * Stops stepping; the zone stays shown.
     */
    public void pause() {
        // Unlike stop, this keeps _index and the mask, but hasNext and hasPrevious return false
        // until start runs again.
        _running = false;
    }

    public void stop() {
        _running = false;
        _index = -1;
        removeMask();
    }

    private void removeMask() {
        if (_container != null) {
            _container.removeMask();
        }
    }
}
