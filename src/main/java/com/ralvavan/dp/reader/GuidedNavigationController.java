/*
 * Drives guided reading in the reader's bar mode: it starts, steps and stops the reader view's
 * reading motion navigator and zooms the current layout container, then refreshes which buttons of
 * the guided navigation bar can be pressed. It registers itself with the bar manager as listener
 * of both the navigation bar and the detector bar, so their buttons call back into it.
 */
package com.ralvavan.dp.reader;

import com.ralvavan.dp.reader.engine.ReaderView;
import com.ralvavan.dp.reader.engine.navigation.LayoutContainer;
import com.ralvavan.dp.reader.gui.guidednavbar.RMDetectorBar;
import com.ralvavan.dp.reader.gui.guidednavbar.RMNavigationBar;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.ReadingMotion;
import com.ralvavan.dp.reader.readingmotion.ReadingMotionNavigator;

/**
 * The guided navigation of the bar mode: it runs the reading motion navigator from the zone a
 * double tap found, and its bars step, zoom or start it again.
 */
public class GuidedNavigationController implements RMNavigationBar.OnRMNavigationBarListener, RMDetectorBar.OnRMDetectorBarListener {

    /**
     * Each zoom press multiplies or divides the scale by 1.25: from 1, one press in gives 1.25,
     * two give 1.5625, and one press out returns to 1.25.
     */
    private static final double ZOOM_STEP = 1.25;

    private ReaderView _readerView;
    private ReaderBarManager _barManager;
    private boolean _rmNavigationMode;

    public GuidedNavigationController(ReaderView readerView, ReaderBarManager barManager) {
        _readerView = readerView;
        _barManager = barManager;
        // Registered at construction, so the bars call this controller as soon as it exists.
        barManager.setNavigationBarsListener(this, this);
    }

    private ReadingMotionNavigator navigator() {
        // Fetched from the reader view on every call rather than kept, so it follows whichever
        // navigator the view holds now.
        return _readerView.getReadingMotionNavigator();
    }

    /**
     * Only decides whether starting also shows the guided navigation bar.
     */
    public void setRMNavigationMode(boolean rmNavigationMode) {
        _rmNavigationMode = rmNavigationMode;
    }

    public ReadingMotion getDetectedReadingMotion() {
        return navigator().getDetectedReadingMotion();
    }

    public Object getLastRMDetectEvent() {
        return navigator().getDetectedReadingMotion();
    }

    public void startGuidedNavigation(boolean animated, ReadingMotionNavigator.ReadingMotionDirection direction) {
        // The navigator starts first so the refreshed button states reflect its new position
        // before the bar appears.
        navigator().start(direction);
        updateNavigationBar();
        if (_rmNavigationMode) {
            _barManager.showGuidedNavBar(true);
        }
    }

    /**
     * Goes on from the zone shown, without moving to another one.
     */
    public void startGuidedNavigationWithoutReadingNextSplitedRZ(boolean animated) {
        startGuidedNavigation(animated, ReadingMotionNavigator.ReadingMotionDirection.NONE);
    }

    /**
     * Zooms on the zone under p, without stepping.
     */
    public void startSmartZooming(Constants.Point p, LayoutContainer container) {
        // Only frames the zone under the point; where no zone lies the view stays as it is, and
        // the navigator is never started.
        ReadingMotion readingMotion = container.getReadingMotion(p);
        if (readingMotion != null) {
            container.showFrame(readingMotion.getRelativeFrame());
        }
    }

    public void stopGuidedNavigation() {
        navigator().stop();
        // Hides the bar in any mode, while starting shows it only in navigation mode.
        _barManager.showGuidedNavBar(false);
    }

    /**
     * Ends the navigation and shows the whole page again.
     */
    public void closeBar(LayoutContainer container) {
        stopGuidedNavigation();
        // Scale 1 shows the whole page, the point where the zoom-out button turns off.
        container.setScale(1);
    }

    /**
     * Previous and next follow the navigator; zoom-out is enabled only above scale 1, zoom-in only
     * below MAX_SCALE, so at exactly MAX_SCALE zoom-in is off. Every bar action calls this after
     * acting.
     */
    void updateNavigationBar() {
        _barManager.setPreviousRMButtonEnabled(navigator().hasPrevious());
        _barManager.setNextRMButtonEnabled(navigator().hasNext());
        LayoutContainer container = _readerView.getCurrentLayoutContainer();
        _barManager.setDecreaseZoomRMButtonEnabled(container.getScale() > 1);
        _barManager.setIncreaseZoomRMButtonEnabled(container.getScale() < LayoutContainer.MAX_SCALE);
    }

    @Override
    public void onGoToPreviousRM() {
        navigator().previous();
        updateNavigationBar();
    }

    @Override
    public void onGoToNextRM() {
        navigator().next();
        updateNavigationBar();
    }

    @Override
    public void onDecreaseZoomRM() {
        LayoutContainer container = _readerView.getCurrentLayoutContainer();
        // Dividing undoes one step in: 1.5625 becomes 1.25.
        container.setScale(container.getScale() / ZOOM_STEP);
        updateNavigationBar();
    }

    @Override
    public void onIncreaseZoomRM() {
        LayoutContainer container = _readerView.getCurrentLayoutContainer();
        // updateNavigationBar turns this button off once the scale reaches MAX_SCALE.
        container.setScale(container.getScale() * ZOOM_STEP);
        updateNavigationBar();
    }

    @Override
    public void onRMDetectorClick() {
        // The detector bar starts from the detected zone without moving to another one.
        startGuidedNavigation(false, ReadingMotionNavigator.ReadingMotionDirection.NONE);
    }
}
