package com.ralvavan.utils.widgets.directionalpager;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.graphics.Point;
import android.util.Log;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.OverScroller;

import com.ralvavan.utils.R;

import java.util.LinkedList;
import java.util.Queue;

/**
 * <p>
 * A single axis view pager with scroll gesture dependant on orientation. This
 * view seeks to ease switching between horizontal and vertical pagers and
 * provides common functionality between the two.
 * </p>
 * <p>
 * The set orientation determines which gestures can be used to scroll the view:
 * <ul>
 * <li>In horizontal orientation, horizontal swipes can be used to scroll the
 * view.</li>
 * <li>In vertical orientation, vertical swipes can be used to scroll the view
 * .</li>
 * </ul>
 * </p>
 * <p>
 * The scroller springs elements that can be seen on the cross axis as though
 * they are attached to the scroller border of the edge of the screen.
 * </p>
 * <p>
 * Cells sizes are relative to the view size, but also relative view content.
 * <ul>
 * <li>In horizontal orientation, cell's width is "view width" * "cell ratio"
 * and its height is the view height. cell's x pos is "cell index" * "cell
 * width"</li>
 * <li>In vertical orientation, cell's height is "view height" * "cell ratio"
 * and its width is the view width. cell's y pos is "cell index" * "cell
 * height".</li>
 * </ul>
 * A cell ratio of 1 means a cell takes the entire screen while a cell ration of
 * 0.25 means a cell is a quarter the size of the screen
 * </p>
 * <p>
 * The selected cell is always centered in the viewport. By default, when the
 * scroll stops, this simply means that the left or top most cell to the center
 * of the viewport is the one selected when the scroller's animation stops,
 * snapping from cell edge to cell edge.
 * </p>
 * <p>
 * A {@link RecycleBin} object should be created and shared among all pagers of
 * the same type and same content. This dramatically increases efficiency and
 * ease memory usage.
 * </p>
 * <p>
 * Since the use of {@link RecycleBin} implies that eligible views are only
 * those managed by the shared pool, heterogeneous lists should be treated with
 * care. Optimal arrangement would be to display at any one time in the entire
 * app only cells supplied by adapters producing homogeneous views.
 * </p>
 * 
 */
public class DirectionalPager extends AdapterView<ListAdapter> {

    /**
     * Used internally to keep track of horizontal/vertical orientation.
     */
    public static enum Orientation {
        HORIZONTAL, VERTICAL
    }

    /**
     * Default velocity to be used for a swipe gesture to have effect with
     * simple swipe enabled.
     */
    public static final int DEFAULT_MIN_VELOCITY_FOR_SWIPE = 1000;

    /**
     * The default animation duration, in milliseconds.
     */
    public static final int ANIMS_DEF_DURATION = 250;

    /**
     * Cell width relative to the box's width in horizontal orientation or
     * height in vertical orientation.
     */
    protected float _cellsRatio = 1.0f;

    /**
     * Measured cell's width in horizontal orientation or height in vertical
     * orientation. Updated on measure.
     */
    protected int _measuredCellSize;

    /**
     * Spacing(margin) between cells in pixels along scroll axis. Default is 0.
     */
    protected int _cellSpacing = 0;

    /**
     * Snap at any time to the nearest cell when scrolling stops.
     */
    protected boolean _enableSnap = true;

    /**
     * Center cells in the viewport along the orientation axis. Enabled by
     * default.
     */
    protected boolean _enableCentering = _enableSnap;

    /**
     * Whether to disable the normal swipe interaction and use a simplified one.
     * When using this, any swipe triggers a scroll of the smallest whole number
     * of cells in the proper direction. If the velocity is below a certain
     * threshold, the snapping to the nearest cell still happens. Disabled by
     * default.
     */
    protected boolean _enableSimpleSwipe = false;

    /**
     * Disable overscrolling in the orientation direction when the first cell is
     * on-screen and when the last cell is on screen. Disabled by default.
     */
    protected boolean _disableOverscrollOnOrientationAxis = false;

    /**
     * Disable overscrolling in the cross axis when no scrolling can occur in
     * that direction. Enabled by default.
     */
    protected boolean _disableOverscrollOnOtherAxis = true;

    /**
     * Velocity value to use as threshold to trigger a simple swipe, if it is
     * enabled.
     */
    protected int _minVelocityForSwipe = DEFAULT_MIN_VELOCITY_FOR_SWIPE;

    /**
     * Current selected cell's position.
     */
    protected int _currentCell = 0;

    /**
     * Track what was the selected cell when the interaction started to know if
     * the selected cell has changed when simple swipe is enabled.
     */
    protected int _cellOnDown = 0;

    /**
     * Track the first visible cell.
     */
    protected int _firstCell = 0;

    /**
     * Track the last visible cell.
     */
    protected int _lastCell = 0;

    /**
     * Horizontal or vertical orientation.
     */
    protected Orientation _orientation = Orientation.HORIZONTAL;

    /**
     * Dictionary of cells that have been loaded and are ready for display. Cell
     * are mapped against their position in the backing dataset.
     *//*
       * NOTE: Can be a list instead of a map, however this implies to make
       * consumers aware that indexes have a shift, and that there's no random
       * access for indexes outside the list.
       */
    protected SparseArray<View> _displayedViews = new SparseArray<View>();

    /**
     * Recycled cells, ready for reuse. This can be shared between two pagers if
     * those are going to be displaying homogeneous content.
     */
    protected RecycleBin _recycleBin;

    /**
     * The adapter from which to load cells.
     */
    protected ListAdapter _adapter;

    /**
     * Number of cells in scrolling direction on each side of the selected cell.
     */
    protected int _sideCellCount = 0;

    /**
     * Velocity tracker for scroll interactions.
     */
    protected VelocityTracker _velocityTracker = null;

    /**
     * Scroller to be used by scroll.
     */
    protected OverScroller _scroller;

    /**
     * True when scrolling if active, meaning we're reacting to a touch event.
     */
    protected boolean _scrolling = false;

    /**
     * Whether the scroll view is currently trying to snap to cell edges.
     */
    protected boolean _snapping = false;

    /**
     * Used internally to remember the last point of the last down event.
     */
    protected Point _lastDown = new Point();

    /**
     * Used internally to remember the last point of the last move update.
     */
    protected Point _lastScrollMove = new Point();

    /**
     * Scroll offset value when the view does not overscroll, updated by
     * measuring cells.
     */
    protected int _cachedScrollMinX, _cachedScrollMinY;

    /**
     * Scroll offset value when the view does not overscroll, updated by
     * measuring cells.
     */
    protected int _cachedScrollMaxX, _cachedScrollMaxY;

    /**
     * Listener interested in cell changes.
     */
    protected OnCellChangeListener _listener;

    /**
     * Listener interested in scroll changes.
     */
    protected OnScrollChangeListener _scrollListener;

    /**
     * Cached runnable to be executed when the current smooth scroll finishes.
     */
    protected Runnable _currentSmoothScrollCallback = null;

    /**
     * Description of the adapter content. By default the adapter assumes
     * nothing, any change notification invalidates the previous layout of
     * cells currently displayed.
     */
    protected final DataSetObserver _observer = new DataSetObserver() {

        public void onChanged() {
            // No idea of the content, so nothing is persisted except the
            // selected cell index
            _scroller.abortAnimation();
            computeCellSizeAndScrollBounds();

            // These recycle the views but it is expected that on
            // layout, the adapter gives us back the recycled views and fills
            // gaps if needed
            recycleDisplayedCells();
            // recycleDisplayedCells looks up views through _displayedViews, so the map must be
            // cleared only after it runs. Clearing it first would drop the views without returning
            // them to the bin.
            removeAllViewsInLayout();
            _displayedViews.clear();

            // Make sure we refresh the visible area
            scrollToPosition(_currentCell);
            addDisplayedCells();

        }

        public void onInvalidated() {
            // Shouldn't happen in pagers, but still good to handle View's
            // goodwill
            recycleDisplayedCells();
            removeAllViewsInLayout();
            _displayedViews.clear();
        }
    };

    /**
     * Create a new pager, using an external {@link RecycleBin}.
     * 
     * @param context
     * @param sharedBin
     */
    public DirectionalPager(Context context, RecycleBin sharedBin) {
        super(context);
        _scroller = new OverScroller(context);
        _recycleBin = sharedBin;

        // Fetch attributes values
        TypedArray arr = context.obtainStyledAttributes(R.styleable.DirectionalPager);
        // Scrollbar appearance comes from the DirectionalPager styleable. The array is recycled
        // immediately after use.
        initializeScrollbars(arr);
        arr.recycle();

        // ViewGroups skip their own drawing by default. Clearing the flag lets the scrollbars be
        // drawn.
        setWillNotDraw(false);
    }

    /**
     * {@link #DirectionalPager(Context, RecycleBin)} but with its own
     * {@link RecycleBin} in case no such bin was made available.
     */
    public DirectionalPager(Context context) {
        // Each pager built this way gets a private bin, so it shares no views with other pagers.
        this(context, new RecycleBin());
    }

    public int getSelectedItemPosition() {
        return _currentCell;
    }

    public ListAdapter getAdapter() {
        return _adapter;
    }

    public void setAdapter(ListAdapter adapter) {
        // A null adapter is rejected. The previous adapter stays registered in that case.
        if (adapter == null) {
            throw new IllegalArgumentException();
        }

        if (_adapter != null) {
            // The observer is removed and the old adapter's cells are returned to the bin before
            // the new adapter is attached.
            _adapter.unregisterDataSetObserver(_observer);
            recycleDisplayedCells();
            removeAllViewsInLayout();
            _displayedViews.clear();
        }

        _adapter = adapter;
        _adapter.registerDataSetObserver(_observer);

        // Recompute cell sizes and bounds, then request layout
        computeCellSizeAndScrollBounds();
        // requestLayout is only called when no layout is already pending.
        if (!isLayoutRequested()) {
            requestLayout();
        }
    }

    public View getSelectedView() {
        return _displayedViews.get(_currentCell);
    }

    /**
     * When changing selection, we reset the pager, listener won't be notified
     * of selection changes.
     */
    public void setSelection(int position) {
        _scroller.abortAnimation();
        recycleDisplayedCells();
        removeAllViewsInLayout();
        _displayedViews.clear();

        // _currentCell is set before scrolling so that onScrollChanged sees the same position and
        // neither recycles nor calls dispatchCellCentered. That is why listeners are not notified
        // here.
        _currentCell = position;
        scrollToPosition(position);
        addDisplayedCells();
    }

    @Override
    public void computeScroll() {
        super.computeScroll();
        // The scroller still running means a fling or smooth scroll is in progress. postInvalidate
        // makes sure computeScroll is called again on the next frame.
        if (_scroller.computeScrollOffset()) {
            scrollTo(_scroller.getCurrX(), _scroller.getCurrY());
            postInvalidate();
        } else if (!_scrolling && !_snapping) {
            // Hasn't started scrolling but a position wasn't chosen,
            // snap to a position according to scroll's settings.
            snap();
        } else if (_snapping) {
            _snapping = false;
            dispatchCellSelected();

            // Run seek callback, if any
            if (_currentSmoothScrollCallback != null) {
                _currentSmoothScrollCallback.run();
                // The callback is cleared after running so that a later scroll does not repeat it.
                _currentSmoothScrollCallback = null;
            }
        }
    }

    @Override
    public void onScrollChanged(int l, int t, int oldl, int oldt) {
        int pos = getPositionFromCurrentScrollOffset();

        // -1 comes from getPositionFromScrollOffset: cells not measured yet, or an empty adapter.
        if (pos == -1) {
            // No position, likely means nothing to display
            snap();
        } else if (pos != _currentCell) {
            // Get real values to work with (not out of bounds)
            int first = Math.max(0, _currentCell - _sideCellCount);
            int last = Math.min(_adapter.getCount(), _currentCell + _sideCellCount + 1);

            if (pos > _currentCell) {
                // Recycle left cells
                for (int i = _firstCell; i < first; i++) {
                    recycleCell(i);
                }
            } else if (pos < _currentCell) {
                // Recycle right cells
                for (int i = _lastCell; i >= last; i--) {
                    recycleCell(i);
                }
            }

            // Update and dispatch
            _currentCell = pos;
            // Reports the new centred cell on every crossing during a scroll. Selection is
            // reported only once the snap ends.
            dispatchCellCentered();

            // Add whatever cells are now eligible
            addDisplayedCells();
        }

        // Notify listeners of scroll changes
        if (_scrollListener != null) {
            // Called on every scroll change, including ones that do not change the selection.
            _scrollListener.onScrollChanged(_currentCell, getScroll(), this);
        }
    }

    // Lifecycle

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Create a new velocity tracker on view creation
        _velocityTracker = VelocityTracker.obtain();

        // So cells can initiate themselves with onAttachedToWindow.
        if (_adapter != null) {
            addDisplayedCells();
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // The tracker obtained on attach is released here. A new one is obtained on the next
        // attach.
        _velocityTracker.recycle();

        // Views receive detach window then only the pager
        // is notified of detach.
        recycleDisplayedCells();
    }

    // Inputs functions.

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean handled = false;
        int action = ev.getAction();

        // Add whatever admin tasks according to event
        int scrollX = 0;
        int scrollY = 0;

        switch (action) {
        case MotionEvent.ACTION_DOWN:
            // Interrupt whatever.
            _scroller.forceFinished(true);

            // Remember last down position (to detect cancels)
            _lastDown.set((int) ev.getX(), (int) ev.getY());

            // Reset to initial scroll
            _lastScrollMove.set((int) ev.getX(), (int) ev.getY());
            // Remembers the selection at touch down so that simple swipe can tell whether the drag
            // already changed cells.
            _cellOnDown = _currentCell;
            _scrolling = true;
            handled = true;
            break;

        case MotionEvent.ACTION_UP:
            // _lastDown [X,Y] != current [X,Y] means that the interaction
            // was a fling, otherwise only a click was detected
            _scrolling = false;
            if (!_lastDown.equals(_lastScrollMove)) {
                // Get velocity
                _velocityTracker.computeCurrentVelocity(500);
                _scrolling = false;
                handled = true;

                int vX = (int) _velocityTracker.getXVelocity();
                int vY = (int) _velocityTracker.getYVelocity();

                // Allow parent views to take over
                getParent().requestDisallowInterceptTouchEvent(false);

                // Cache scroll position and set overscroll dimensions accordingly
                scrollX = getScrollX();
                scrollY = getScrollY();
                int overX = 0;
                int overY = 0;

                if (_orientation == Orientation.HORIZONTAL) {
                    // Check overscroll on handled axis
                    if (!_disableOverscrollOnOrientationAxis) {
                        if (scrollX < _cachedScrollMinX) {
                            overX = Math.abs(scrollX);
                        } else if (scrollX > _cachedScrollMaxX) {
                            overX = Math.abs(scrollX) - _cachedScrollMaxX;
                        }
                    }

                    // Check overscroll on alternate axis
                    if (!_disableOverscrollOnOtherAxis) {
                        overY = Math.abs(scrollY);
                    }
                } else if (_orientation == Orientation.VERTICAL) {
                    // Check overscroll on handled axis
                    if (!_disableOverscrollOnOrientationAxis) {
                        if (scrollY < _cachedScrollMinY) {
                            overY = Math.abs(scrollY);
                        } else if (scrollY > _cachedScrollMaxY) {
                            overY = Math.abs(scrollY) - _cachedScrollMaxY;
                        }
                    }

                    // Check overscroll on alternate axis
                    if (!_disableOverscrollOnOtherAxis) {
                        overX = Math.abs(scrollX);
                    }
                }

                if (_enableSimpleSwipe) {
                    // When swipe is enabled, and if no
                    // cell was passed the previously selected one,
                    // manually select a different cell based on
                    // whatever velocity we got previously
                    if (_cellOnDown == _currentCell) {
                        if (_orientation == Orientation.HORIZONTAL) {
                            // A positive velocity means the finger moved right or down, which goes
                            // back one cell. The clamp keeps the selection within [0, count - 1].
                            if (vX > _minVelocityForSwipe) {
                                _currentCell = Math.max(0, _currentCell - 1);
                            } else if (vX < -_minVelocityForSwipe) {
                                _currentCell = Math.min(_adapter.getCount() - 1, _currentCell + 1);
                            }
                        } else if (_orientation == Orientation.VERTICAL) {
                            if (vY > _minVelocityForSwipe) {
                                _currentCell = Math.max(0, _currentCell - 1);
                            } else if (vY < -_minVelocityForSwipe) {
                                _currentCell = Math.min(_adapter.getCount() - 1, _currentCell + 1);
                            }
                        }
                    }

                    snap();
                } else {
                    // Ignore velocity if not within bounds
                    if (scrollX < _cachedScrollMinX || scrollX > _cachedScrollMaxX || scrollY < _cachedScrollMinY
                            || scrollY > _cachedScrollMaxY) {
                        snap();
                        break;
                    }

                    _scroller.forceFinished(true);
                    // Velocities are negated because the scroll offset moves opposite to the
                    // finger. A rightward finger motion (positive vX) must decrease scrollX.
                    _scroller.fling(scrollX, scrollY, -vX, -vY, _cachedScrollMinX, _cachedScrollMaxX,
                            _cachedScrollMinY, _cachedScrollMaxY, overX, overY);
                    postInvalidate();
                }
            }
            break;

        case MotionEvent.ACTION_MOVE:
            if (!_snapping) {
                // The delta is last minus current, so dragging the finger left or up gives a
                // positive value and advances the scroll.
                int dX = (int) (_lastScrollMove.x - ev.getX());
                int dY = (int) (_lastScrollMove.y - ev.getY());

                // Keep parent views from intercepting when dX > dY or vice
                // versa according to orientation
                if ((_orientation == Orientation.HORIZONTAL && Math.abs(dX) > Math.abs(dY))
                        || (_orientation == Orientation.VERTICAL && Math.abs(dY) > Math.abs(dX))) {
                    // Prevents parent views from taking over a drag along the pager's axis.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }

                // Add data to velocity tracker
                _velocityTracker.addMovement(ev);

                // Overscroll allowed on both axes, move exactly as requested
                if (!_disableOverscrollOnOrientationAxis && !_disableOverscrollOnOtherAxis && !_enableSimpleSwipe) {
                    scrollBy(dX, dY);
                } else {
                    // Calculate drag coordinates, modified by axis and
                    // cell bounds
                    int destX = getScrollX() + dX;
                    int destY = getScrollY() + dY;

                    // Set destination with same coordinates if overscroll
                    // is enabled. Use bounds otherwise.
                    if (_disableOverscrollOnOrientationAxis) {
                        if (_orientation == Orientation.HORIZONTAL) {
                            // Restrict to bounds
                            destX = Math.max(_cachedScrollMinX, destX);
                            destX = Math.min(_cachedScrollMaxX, destX);
                        } else {
                            // Restrict to bounds
                            destY = Math.max(_cachedScrollMinY, destY);
                            destY = Math.min(_cachedScrollMaxY, destY);
                        }
                    } else {
                        // Clamp overflow on handled axis
                        if ((getScrollX() < _cachedScrollMinX && dX < 0)
                                || (getScrollX() > _cachedScrollMaxX && dX > 0)) {
                            // Past a bound and dragging further out, only a fifth of the motion is
                            // applied as resistance. A 50 px drag moves 10 px. Drags back towards
                            // the bounds are applied in full.
                            destX = getScrollX() + dX / 5;
                        }
                        if ((getScrollY() < _cachedScrollMinY && dY < 0)
                                || (getScrollY() > _cachedScrollMaxY && dY > 0)) {
                            destY = getScrollY() + dY / 5;
                        }
                    }

                    // Set destination with same coordinates if
                    // inter-axis overscroll is enabled
                    if (_disableOverscrollOnOtherAxis) {
                        if (_orientation == Orientation.HORIZONTAL) {
                            // Restrict to bounds
                            destY = Math.min(_cachedScrollMaxY, destY);
                            destY = Math.max(_cachedScrollMinY, destY);
                        } else {
                            // Restrict to bounds
                            destX = Math.min(_cachedScrollMaxX, destX);
                            destX = Math.max(_cachedScrollMinX, destX);
                        }
                    } else {
                        // Clamp overflow on alternate axis
                        if (getScrollX() < _cachedScrollMinX || getScrollX() > _cachedScrollMaxX) {
                            destX = getScrollX() + dX / 5;
                        }
                        if (getScrollY() < _cachedScrollMinY || getScrollY() > _cachedScrollMaxY) {
                            destY = getScrollY() + dY / 5;
                        }
                    }

                    // Restrict movement to maximum size of a cell
                    if (_enableSimpleSwipe) {
                        if (_orientation == Orientation.HORIZONTAL) {
                            // Under simple swipe the drag is kept within one cell size of the
                            // scroll offset of the cell selected on touch down.
                            destX = Math.min(getScrollOffsetFromPosition(_cellOnDown) + _measuredCellSize, destX);
                            destX = Math.max(getScrollOffsetFromPosition(_cellOnDown) - _measuredCellSize, destX);
                        } else if (_orientation == Orientation.VERTICAL) {
                            destY = Math.min(getScrollOffsetFromPosition(_cellOnDown) + _measuredCellSize, destY);
                            destY = Math.max(getScrollOffsetFromPosition(_cellOnDown) - _measuredCellSize, destY);
                        }
                    }

                    // Scroll to destination
                    scrollTo(destX, destY);
                }
                awakenScrollBars();

                _lastScrollMove.set((int) ev.getX(), (int) ev.getY());
                handled = true;
            }
            break;

        case MotionEvent.ACTION_CANCEL:
            // A cancelled gesture discards its velocity samples and snaps back to a valid
            // position.
            _velocityTracker.clear();
            _scroller.forceFinished(true);
            snap();
            handled = true;
            // Hands touch interception back to the parents once the gesture is cancelled.
            getParent().requestDisallowInterceptTouchEvent(false);
            break;
        default:
            break;
        }
        return handled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean intercept = super.onInterceptTouchEvent(ev);

        switch (ev.getActionMasked()) {
        case MotionEvent.ACTION_DOWN: // Allow children (ex: scrollers) to
                                      // receive
                                      // touch downs
            if (!_scroller.isFinished()) {
                // stop scrolling in its tracks
                intercept = true;
            } else {
                // Record the down so a later intercepted move scrolls from here
                onTouchEvent(ev);
            }
            break;
        case MotionEvent.ACTION_MOVE:
            // Over a cell, only intercept move events if we're moving in the
            // orientation direction
            intercept = true;

            // Over a cell, moves are intercepted only past 5 px along the orientation axis and
            // dominant over the cross axis. Otherwise the child keeps them.
            View cell = getViewAt((int) ev.getX(), (int) ev.getY());
            if (cell != null) {
                int dX = Math.abs(_lastScrollMove.x - (int) ev.getX());
                int dY = Math.abs(_lastScrollMove.y - (int) ev.getY());

                boolean horizontalDrag = (dX > 5 && dX > dY) && _orientation == Orientation.HORIZONTAL;
                boolean verticalDrag = (dY > 5 && dY > dX) && _orientation == Orientation.VERTICAL;

                if (horizontalDrag || verticalDrag) {
                    intercept = true;
                } else {
                    intercept = false;
                }
            }
            break;
        default:
            break;
        }
        return intercept;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Compute new measure values
        computeCellSizeAndScrollBounds();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        // Compute new measure values if layout has changed.
        if (changed) {
            // Bounds are only recomputed when the view's size or position changed. onMeasure
            // already recomputes them on every measure.
            computeCellSizeAndScrollBounds();
        }

        // Add cells in case we haven't, happens on first layout
        if (_adapter != null && getChildCount() == 0) {
            addDisplayedCells();
        }
        // Layout all cells
        for (int i = 0; i < _displayedViews.size(); i++) {
            layoutCell(_displayedViews.valueAt(i), _displayedViews.keyAt(i));
        }

        // Snap to the current position
        if (changed) {
            // After a size change, the cell offsets differ, so the scroll is realigned to the
            // selection.
            snap();
        }
    }

    @Override
    protected int computeHorizontalScrollOffset() {
        // Measured from the minimum, so the scrollbar starts at 0 even when centering makes the
        // minimum negative.
        return getScrollX() - _cachedScrollMinX;
    }

    @Override
    protected int computeHorizontalScrollRange() {
        // Example: a minimum of -250, a maximum of 1250 and a 1000 px width give a range of 2500.
        return _cachedScrollMaxX - _cachedScrollMinX + getWidth();
    }

    @Override
    protected int computeVerticalScrollOffset() {
        return getScrollY() - _cachedScrollMinY;
    }

    @Override
    protected int computeVerticalScrollRange() {
        return _cachedScrollMaxY - _cachedScrollMinY + getHeight();
    }

    // Accessors/Modifiers

    /**
     * Get the cell's width if orientation is horizontal, or height if
     * orientation is vertical, the last time the cell was measured.
     * 
     * @return an integer defining the cell's measured size.
     */
    public int getMeasuredCellSize() {
        return _measuredCellSize;
    }

    /**
     * Set the orientation of the pager, and the visibility of its scrollbars.
     * Scrollbars are visible on the orientation axis. This can be changed at
     * runtime, the view is remeasured and laid out again when it has cells.
     */
    public void setOrientation(Orientation orient, boolean enableScrollbars) {
        _orientation = orient;
        setHorizontalScrollBarEnabled(enableScrollbars && _orientation == Orientation.HORIZONTAL);
        setVerticalScrollBarEnabled(enableScrollbars && _orientation == Orientation.VERTICAL);

        // Without children nothing needs re-measuring now. The next measure recomputes the bounds.
        if (getChildCount() != 0) {
            computeCellSizeAndScrollBounds();
            requestLayout();
        }
    }

    /**
     * Set the ratio of each cell relative to the measured size of the view. For
     * example with a vertical orientation, a ratio of 0.5 cuts the height of
     * the view in 2 for each cell and provide a scroll range two times larger
     * than the view.
     */
    public void setCellRatio(float ratio) {
        _cellsRatio = ratio;

        if (getChildCount() != 0) {
            computeCellSizeAndScrollBounds();
            requestLayout();
        }
    }

    /**
     * Set spacing between cells in pixels. This can be used to give a breathing
     * room between cells when not using fullscreen cells.
     */
    public void setCellSpacing(int spacing) {
        _cellSpacing = spacing;

        if (getChildCount() != 0) {
            computeCellSizeAndScrollBounds();
            requestLayout();
        }
    }

    /**
     * Whether to snap to the nearest cell when scrolling stops.
     */
    public void enableSnap(boolean newValue) {
        _enableSnap = newValue;
    }

    /**
     * Whether cells are centered in the viewport along the orientation axis.
     */
    public void enableCentering(boolean newValue) {
        _enableCentering = newValue;
    }

    /**
     * Changing this value at any time allows/disallows overscroll to occur
     * immediately. Changes remain valid across cell changes. True means that
     * overscroll is allowed on the axis on which the view scrolls, vertical in
     * vertical orientation and horizontal in horizontal orientation.
     */
    public void enableOverscroll(boolean enableForOrientationAxis, boolean enableForOtherAxis) {
        _disableOverscrollOnOrientationAxis = !enableForOrientationAxis;
        _disableOverscrollOnOtherAxis = !enableForOtherAxis;
    }

    /**
     * Enable the simplified swipe interaction, moving at most one cell per
     * swipe.
     */
    public void enableSimpleSwipe(boolean enable) {
        _enableSimpleSwipe = enable;
    }

    /**
     * Changing this value at any time allows requiring a different scroll
     * velocity for a scroll interaction to switch cell when simple swipe is
     * enabled.
     */
    public void setMinimumVelocityForSwipe(int value) {
        _minVelocityForSwipe = value;
    }

    /**
     * Set a listener to notify for selection changes.
     */
    public void setOnCellChangeListener(OnCellChangeListener listener) {
        _listener = listener;
    }

    /**
     * Set a listener to notify for scroll changes.
     */
    public void setOnScrollChangeListener(OnScrollChangeListener listener) {
        _scrollListener = listener;
    }

    /**
     * Set the current scroll offset on the orientation axis. Vertical scrolling
     * defaults to 0 on the x axis and vice versa
     */
    public void scrollTo(int target) {
        if (_orientation == Orientation.HORIZONTAL) {
            scrollTo(target, 0);
        } else if (_orientation == Orientation.VERTICAL) {
            scrollTo(0, target);
        }
    }

    /**
     * Provide offset value to scroll on the orientation axis. Horizontal
     * scrolling defaults to 0 on the y axis and vice versa
     */
    public void scrollBy(int offset) {
        if (_orientation == Orientation.HORIZONTAL) {
            scrollBy(offset, 0);
        } else if (_orientation == Orientation.VERTICAL) {
            scrollBy(0, offset);
        }
    }

    /**
     * Using the {@link OverScroller}, smooth scroll on the orientation axis by
     * an offset, bringing the other axis back to 0. Provides the scroll
     * duration in milliseconds.
     */
    public void smoothScrollByOffset(int offset, int duration) {
        int sX = getScrollX();
        int sY = getScrollY();
        int dX = 0;
        int dY = 0;

        // Bound orientation axis
        if (_orientation == Orientation.HORIZONTAL) {
            dX = offset;
            // The cross axis is always brought back to 0 along with the move on the orientation
            // axis.
            dY = -sY;
        } else if (_orientation == Orientation.VERTICAL) {
            dX = -sX;
            dY = offset;
        }

        // set flag to identify this scroll, and to know when it
        // ends
        if (dX != 0 || dY != 0) {
            _snapping = true;

            // Start seek scroll
            _scroller.startScroll(getScrollX(), getScrollY(), dX, dY, duration);
            postInvalidate();
        }
    }

    /**
     * {@link #smoothScrollByOffset(int, int)} with the default scroll duration.
     */
    public void smoothScrollByOffset(int offset) {
        smoothScrollByOffset(offset, ANIMS_DEF_DURATION);
    }

    /**
     * Using the {@link OverScroller}, smooth scroll on the orientation axis.
     * Provides the scroll duration in milliseconds.
     */
    public void smoothScrollTo(int scroll, int duration) {
        int sX = getScrollX();
        int sY = getScrollY();

        // Bound orientation axis
        if (_orientation == Orientation.HORIZONTAL) {
            smoothScrollByOffset(scroll - sX, duration);
        } else if (_orientation == Orientation.VERTICAL) {
            smoothScrollByOffset(scroll - sY, duration);
        }
    }

    /**
     * {@link #smoothScrollTo(int, int)} with the default scroll duration.
     */
    public void smoothScrollTo(int scroll) {
        smoothScrollTo(scroll, ANIMS_DEF_DURATION);
    }

    /**
     * Invoke {@link #smoothScrollTo(int, int)} with the scroll offset of a
     * cell position.
     */
    public void smoothScrollToPosition(int position, int duration) {
        smoothScrollTo(getScrollOffsetFromPosition(position), duration);
    }

    /**
     * {@link #smoothScrollToPosition(int, int)} with default duration.
     */
    public void smoothScrollToPosition(int position) {
        smoothScrollToPosition(position, ANIMS_DEF_DURATION);
    }

    /**
     * Same as {@link #smoothScrollToPosition(int)} but triggers a callback when
     * the scrolling is complete
     */
    protected void smoothScrollToWithCallback(int position, int duration, Runnable callback) {
        // Cache seek callback and execute it in computeScroll
        if (_currentSmoothScrollCallback == null) {
            if (getScroll() != getScrollOffsetFromPosition(position)) {
                _currentSmoothScrollCallback = callback;
                smoothScrollToPosition(position, duration);
            } else {
                // Already at the target, the callback runs immediately on the calling thread.
                callback.run();
            }
        }
    }

    protected void smoothScrollToWithCallback(int position, Runnable callback) {
        smoothScrollToWithCallback(position, ANIMS_DEF_DURATION, callback);
    }

    /**
     * Assuming the view is out of bounds across its orientation axis, smooth
     * scroll to in-bounds scroll values.
     */
    protected void smoothScrollToScrollBounds() {
        int sX = getScrollX();
        int sY = getScrollY();

        // Clamp values to scrolling bounds
        int dX = sX;
        int dY = sY;
        // Clamps both axes into the cached bounds. When the scroll is already within them, nothing
        // is started.
        dX = Math.max(_cachedScrollMinX, dX);
        dY = Math.max(_cachedScrollMinY, dY);
        dX = Math.min(_cachedScrollMaxX, dX);
        dY = Math.min(_cachedScrollMaxY, dY);

        // Scroll to in-cell values
        if (sX != dX || sY != dY) {
            _snapping = true;
            _scroller.startScroll(sX, sY, dX - sX, dY - sY, ANIMS_DEF_DURATION);
            postInvalidate();
        }
    }

    /**
     * At any time this can be used to snap to an in-bound position according to
     * the current scroll settings.
     */
    protected void snap() {
        // With snapping the target is the selected cell. Without it, only out-of-bound scrolls are
        // corrected.
        if (_enableSnap) {
            smoothScrollToPosition(_currentCell);
        } else {
            smoothScrollToScrollBounds();
        }
    }

    /**
     * Returns the view at a screen position, null if there is no view.
     */
    protected View getViewAt(int x, int y) {
        // x and y are relative to the view, so the current scroll is added to reach content
        // coordinates before converting them to a position.
        int pos = getPositionFromScrollOffset(getScroll() + (_orientation == Orientation.HORIZONTAL ? x : y)
                - getOrientationAxisMeasuredSizeWithoutPadding() / 2);
        View cell = null;

        if (pos != -1) {
            cell = _displayedViews.get(pos);
        }
        return cell;
    }

    /**
     * Center view directly, without animation, to a cell.
     */
    public void scrollToPosition(int position) {
        if (_orientation == Orientation.HORIZONTAL) {
            // The cross axis goes to its cached minimum, which computeCellSizeAndScrollBounds
            // always sets to 0.
            scrollTo(getScrollOffsetFromPosition(position), _cachedScrollMinY);
        } else if (_orientation == Orientation.VERTICAL) {
            scrollTo(_cachedScrollMinX, getScrollOffsetFromPosition(position));
        }
    }

    /**
     * Scroll is equal between orientations and their respective axis or offset
     * values. This is used to cache scrolling bounds.
     */
    protected void computeCellSizeAndScrollBounds() {
        // Cache the cell size, adapters needs it for background drawables
        _measuredCellSize = (int) (getOrientationAxisMeasuredSizeWithoutPadding() * _cellsRatio);

        // Calculate the required number of cells in each on-screen side, as a
        // result
        // of the number of cells that can screen on screen when using the
        // smallest cell size.
        _sideCellCount = (int) (1.f / _cellsRatio + 1);

        if (_adapter != null) {
            // Scroll offsets of the first and last cells
            int count = _adapter.getCount();
            int start = getScrollOffsetFromPosition(0);
            int end = getScrollOffsetFromPosition(count - 1);

            // Used to shift the last cell in whatever direction the
            // size of the cell is larger or smaller from the actual space
            // available. Only taken into account if centering is disabled
            int last = !_enableCentering ? (getOrientationAxisMeasuredSizeWithoutPadding() - _measuredCellSize) : 0;

            // Bound orientation axis
            if (_orientation == Orientation.HORIZONTAL) {
                _cachedScrollMinX = start;
                // The max keeps the bounds ordered when the content is shorter than the viewport.
                // With centering off, a 1000 px viewport and one 500 px cell give end - last = 0 -
                // 500, which is raised to 0. An empty adapter gives end =
                // getScrollOffsetFromPosition(-1), which is also raised to the minimum.
                _cachedScrollMaxX = Math.max(_cachedScrollMinX, end - last);
                _cachedScrollMinY = 0;
                _cachedScrollMaxY = 0;
            } else if (_orientation == Orientation.VERTICAL) {
                _cachedScrollMinX = 0;
                _cachedScrollMaxX = 0;
                _cachedScrollMinY = start;
                _cachedScrollMaxY = Math.max(_cachedScrollMinY, end - last);
            }
        }
    }

    /**
     * Return the scroll according to orientation.
     */
    protected int getScroll() {
        return _orientation == Orientation.HORIZONTAL ? getScrollX() : getScrollY();
    }

    /**
     * Get the minimum scroll value according to the pager's current
     * orientation.
     * 
     * @return an integer defining the minimum scroll value of the view.
     */
    public int getMeasuredMinimumScroll() {
        return _orientation == Orientation.HORIZONTAL ? _cachedScrollMinX : _cachedScrollMinY;
    }

    /**
     * Returns the size of the view on the orientation axis.
     **/
    protected int getOrientationAxisMeasuredSize() {
        return _orientation == Orientation.HORIZONTAL ? getMeasuredWidth() : getMeasuredHeight();
    }

    /**
     * Returns the size of the view on the alternate axis.
     **/
    protected int getOtherAxisMeasuredSize() {
        return _orientation == Orientation.VERTICAL ? getMeasuredWidth() : getMeasuredHeight();
    }

    /**
     * Returns the size of the view on the orientation axis but minus padding
     * values.
     **/
    protected int getOrientationAxisMeasuredSizeWithoutPadding() {
        return _orientation == Orientation.HORIZONTAL ? getMeasuredWidth() - getPaddingLeft() - getPaddingRight()
                : getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
    }

    /**
     * Returns the size of the alternate axis but minus padding values.
     **/
    protected int getOtherAxisMeasuredSizeWithoutPadding() {
        return _orientation == Orientation.VERTICAL ? getMeasuredWidth() - getPaddingLeft() - getPaddingRight()
                : getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
    }

    /**
     * Returns the leftmost or topmost padding value on the orientation axis.
     */
    protected int getOrientationAxisPaddingStart() {
        return _orientation == Orientation.HORIZONTAL ? getPaddingLeft() : getPaddingTop();
    }

    /**
     * Returns the rightmost or bottommost padding value on the orientation
     * axis.
     */
    protected int getOrientationAxisPaddingEnd() {
        return _orientation == Orientation.HORIZONTAL ? getPaddingRight() : getPaddingBottom();
    }

    /**
     * Returns the leftmost or topmost padding value on the alternate axis.
     */
    protected int getOtherAxisPaddingStart() {
        return _orientation == Orientation.VERTICAL ? getPaddingLeft() : getPaddingTop();
    }

    /**
     * Returns the rightmost or bottommost padding value on the alternate axis.
     */
    protected int getOtherAxisPaddingEnd() {
        return _orientation == Orientation.VERTICAL ? getPaddingRight() : getPaddingBottom();
    }

    /**
     * Get the cell position according to a scroll offset and cell sizes
     */
    public int getPositionFromScrollOffset(int offset) {
        // Stops us from dividing by 0
        int to = -1;
        // A zero divisor means no measurement yet or a ratio of 0. The method returns -1 in that
        // case.
        if (_measuredCellSize + _cellSpacing != 0) {
            // Divide scroll offset
            int center = getOrientationAxisMeasuredSizeWithoutPadding();
            // Returns the cell covering the centre of the viewport. For example, a 1000 px
            // viewport with 500 px cells, no spacing and a scroll of 1250 gives (500 + 1250) / 500
            // = 3. The result is clamped to [0, count - 1], so an empty adapter yields min(-1, 0)
            // = -1, the same value as the unmeasured case.
            to = (center / 2 + offset) / (_measuredCellSize + _cellSpacing);

            // Compare against bounds
            to = Math.max(0, to);
            to = Math.min(_adapter.getCount() - 1, to);
        } else {
            Log.e("DirectionalPager",
                    "getPositionFromScrollOffset called without being measured, or ratio at zero, something's wrong.");
        }
        return to;
    }

    /**
     * Get the position in the dataset that corresponds to the current raw
     * scroll, clamped to the dataset, or -1 if cells aren't measured.
     */
    protected int getPositionFromCurrentScrollOffset() {
        return getPositionFromScrollOffset(getScroll());
    }

    /**
     * Get the raw scroll value according to current orientation for a given
     * position.
     */
    public int getScrollOffsetFromPosition(int position) {
        int offset = position * (_measuredCellSize + _cellSpacing);
        // Worked example with centering: a 1000 px viewport, 500 px cells and no spacing put
        // position 3 at 1500 - (1000 - 500) / 2 = 1250, so cell 3 sits in the middle with a
        // quarter viewport on each side. Without centering the same position maps to 1500, aligned
        // on the start edge.
        return offset - (_enableCentering ? (getOrientationAxisMeasuredSizeWithoutPadding() - _measuredCellSize) / 2 : 0);
    }

    /**
     * Retrieve a view from the adapter, passing it a recycled view from the
     * {@link RecycleBin}, if available. Provides the position of the requested
     * view in the dataset.
     */
    protected View getViewFromAdapter(int pos) {
        // Ask for a cell from the RecycleBin
        View recyclable = _recycleBin.poll();

        // Ask for a view with the present and recyclable
        View v = _adapter.getView(pos, recyclable, this);

        // Every cell is measured and placed on creation, so it has its final bounds before it is
        // added to the hierarchy.
        layoutCell(v, pos);

        return v;
    }

    /**
     * Set a view's dimensions according to the pager's current orientation,
     * placing as requested according to a position in the dataset.
     */
    protected void layoutCell(View v, int pos) {
        // Size to apply as a dimension on the alternate axis
        int otherDim = getOtherAxisMeasuredSizeWithoutPadding();

        // Position on the orientation axis according to position and cell
        // size/spacing, with provided padding value
        int orientDim = (_measuredCellSize + _cellSpacing) * pos + getOrientationAxisPaddingStart();

        // Add to screen according to orientation
        if (_orientation == Orientation.HORIZONTAL) {
            v.measure(MeasureSpec.makeMeasureSpec(_measuredCellSize, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(otherDim, MeasureSpec.EXACTLY));
            // The cross-axis placement starts at the cached minimum, which is always 0, plus
            // padding.
            v.layout(orientDim, _cachedScrollMinY + getOtherAxisPaddingStart(), orientDim + _measuredCellSize,
                    _cachedScrollMinY + getMeasuredHeight() - getOtherAxisPaddingEnd());
        } else if (_orientation == Orientation.VERTICAL) {
            v.measure(MeasureSpec.makeMeasureSpec(otherDim, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(_measuredCellSize, MeasureSpec.EXACTLY));
            v.layout(_cachedScrollMinX + getOtherAxisPaddingStart(), orientDim, _cachedScrollMinX + getMeasuredWidth()
                    - getOtherAxisPaddingEnd(), orientDim + _measuredCellSize);
        }
    }

    /**
     * Detach a cell from the pager, place its view back into the shared
     * {@link RecycleBin} and reset the tracked range of displayed cells.
     */
    protected void recycleCell(int position) {
        View cell = _displayedViews.get(position);

        // Recycle the view if found
        if (cell != null) {
            // Decrement or increment the size of the range if an end cell was
            // dropped
            if (position == _firstCell) {
                _firstCell++;
            }
            if (position == _lastCell) {
                _lastCell--;
            }

            // Remove from ViewGroup hierarchy before doing anything
            removeViewInLayout(cell);

            // Recycle
            _recycleBin.offer(cell);

            // Remove from list
            _displayedViews.remove(position);
        }
    }

    /**
     * Add a cell at a position in the dataset if there isn't one already added.
     */
    protected void addCell(int position) {
        if (_displayedViews.indexOfKey(position) < 0) {
            // Keep track of the edges of displayed cells for cell recycle
            // process
            _firstCell = Math.min(position, _firstCell);
            _lastCell = Math.max(position, _lastCell);

            View cell = getViewFromAdapter(position);

            // Add this view to the hierarchy layout
            ViewGroup.LayoutParams params = cell.getLayoutParams();

            if (params == null) {
                // Default parameters for cells the adapter returned without any. The actual size
                // always comes from layoutCell's exact measure specs.
                params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
            }

            // Following the docs, stacked views are referred to by there
            // index, so 0 is on the bottom
            addViewInLayout(cell, 0, params);

            // Save instance for later use
            _displayedViews.put(position, cell);
        }
    }

    /**
     * Recycle all displayed cells.
     */
    protected void recycleDisplayedCells() {
        // Backwards, since recycling removes entries from the array
        for (int i = _displayedViews.size() - 1; i >= 0; i--) {
            recycleCell(_displayedViews.keyAt(i));
        }
    }

    /**
     * Get a number cells adjacent to the selected cell along the pager's
     * orientation axis. Use the adapter to get the necessary views.
     */
    protected void addDisplayedCells() {
        // Get current indexes: Find out what is being displayed given the
        // current scroll and number of side views needed to fill in gaps
        int first = Math.max(0, _currentCell - _sideCellCount);
        // Last is exclusive. With selection 3 and 2 side cells this adds positions 1 through 5, or
        // fewer when the adapter is shorter.
        int last = Math.min(_adapter.getCount(), _currentCell + _sideCellCount + 1);

        for (int i = first; i < last; i++) {
            addCell(i);
        }
    }

    protected void dispatchCellCentered() {
        // Both notifications are sent only when snapping is enabled. The cell view may be null if
        // it is not loaded.
        if (_listener != null && _enableSnap) {
            _listener.onCellCentered(_currentCell, _displayedViews.get(_currentCell), this);
        }
    }

    protected void dispatchCellSelected() {
        // There must be a listener and snapping enabled
        if (_listener != null && _enableSnap) {
            // There might be a case where a cell hasn't finished loading when
            // used (i.e. : background drawable takes a while)
            _listener.onCellSelected(_currentCell, _displayedViews.get(_currentCell), this);
        }
    }

    /**
     * Dispatches a notification when the selected cell is changed. The cell's
     * view is null if the view is not loaded.
     */
    public interface OnCellChangeListener {
        void onCellSelected(int position, View cell, DirectionalPager pager);

        void onCellCentered(int position, View cell, DirectionalPager pager);
    }

    /**
     * Dispatches a notification when the scroll changes, with the selected
     * cell and the scroll on the orientation axis.
     */
    public interface OnScrollChangeListener {
        void onScrollChanged(int position, int scroll, DirectionalPager pager);
    }

    /**
     * A class to be shared between pagers that display the same type of content
     * to promote recycling. Providing a separate {@link RecycleBin} by pager
     * instance allows pagers to display disparate content.
     */
    public static class RecycleBin {

        /**
         * Reference to the views that are recyclable.
         */
        protected Queue<View> _recyclable;

        public RecycleBin() {
            // A FIFO queue: views come back in the order they were offered.
            _recyclable = new LinkedList<View>();
        }

        public void offer(View recyclable) {
            _recyclable.offer(recyclable);
        }

        public View poll() {
            return _recyclable.poll();
        }
    }
}
