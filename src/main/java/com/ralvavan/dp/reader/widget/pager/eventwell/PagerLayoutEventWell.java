/*
 * Handles gestures for whichever container the reader view currently shows. A scroll pans a zoomed
 * container while it can; otherwise the scroll distances add up in _offset and slide the
 * container, and at the gesture's end the slide is undone and, if it went far enough, the reader
 * view turns. Pinch and double tap zoom in container coordinates.
 */
package com.ralvavan.dp.reader.widget.pager.eventwell;

import com.ralvavan.dp.reader.engine.ITouchEventWell;
import com.ralvavan.dp.reader.engine.ReaderView;
import com.ralvavan.dp.reader.engine.ReaderViewAbs;
import com.ralvavan.dp.reader.engine.navigation.LayoutContainer;
import com.ralvavan.dp.reader.model.Constants;

/**
 * The reader's pager gestures: a scroll moves a zoomed page, else drags the page and turns to the
 * next or previous article (horizontal) or page (vertical) past a sixth of the view; a pinch
 * zooms; a double tap outside the reading motions zooms in or back.
 */
public class PagerLayoutEventWell implements ITouchEventWell {

    private ReaderView _readerView;
    /**
     * Sum of the scroll distances of the drag in progress; nonzero means a drag has started, and
     * it goes back to 0 at the gesture's end.
     */
    private float _offset;

    public PagerLayoutEventWell(ReaderView readerView) {
        _readerView = readerView;
    }

    @Override
    public boolean onGesture(GestureType type, GestureDirection direction, Constants.Point point, float value) {
        LayoutContainer container = _readerView.getCurrentLayoutContainer();
        if (container == null) {
            return false;
        }
        switch (type) {
        case ScrollHorizontal:
        case ScrollVertical:
            boolean horizontal = type == GestureType.ScrollHorizontal;
            // Panning is tried only before a drag starts, so once the page is being dragged, the
            // rest of that scroll keeps dragging it even where a pan would succeed.
            if (_offset == 0 && container.getScale() > 1 && container.pan(horizontal ? value : 0, horizontal ? 0 : value)) {
                return true;
            }
            _offset += value;
            if (horizontal) {
                container.setTranslationX(_offset);
            } else {
                container.setTranslationY(_offset);
            }
            return true;
        case Scale:
            if (container.isScaleAutorized()) {
                Constants.Point focus = _readerView.toContainerPoint(point);
                container.scaleAround(container.getScale() * value, focus.x, focus.y);
            }
            return true;
        case DoubleTap:
            Constants.Point p = _readerView.toContainerPoint(point);
            // Not consumed when zoom is not allowed or the tap falls on a reading motion.
            if (!container.isScaleAutorized() || container.getReadingMotion(p) != null) {
                return false;
            }
            if (container.getScale() > 1) {
                container.setScale(1);
            } else {
                container.scaleAround(2, p.x, p.y);
            }
            return true;
        default:
            return false;
        }
    }

    @Override
    public void onGestureEnd(GestureType type, GestureDirection direction) {
        LayoutContainer container = _readerView.getCurrentLayoutContainer();
        if (_offset == 0 || container == null) {
            return;
        }
        boolean horizontal = type == GestureType.ScrollHorizontal;
        // Example: a horizontal drag in a container 1200 wide turns past 200, so an offset of -250
        // turns to the NEXT article and +150 turns nothing.
        boolean turn = Math.abs(_offset) > (horizontal ? container.getWidth() : container.getHeight()) / 6f;
        ReaderViewAbs.NavigationDirection navigation = _offset < 0 ? ReaderViewAbs.NavigationDirection.NEXT : ReaderViewAbs.NavigationDirection.PREVIOUS;
        _offset = 0;
        container.setTranslationX(0);
        container.setTranslationY(0);
        if (turn) {
            _readerView.turn(horizontal, navigation);
        }
    }
}
