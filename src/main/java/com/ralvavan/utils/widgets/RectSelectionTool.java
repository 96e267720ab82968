/*
 * Lets the user pick a rectangle inside a surface by dragging it, dragging its borders and
 * corners, or pinching it, and dims the area outside it. onTouchEvent passes each event to a
 * ScaleGestureDetector and, while no pinch is running, to a GestureDetector. onDown records which
 * borders were grabbed in four shared flags. onScroll and onScale then change the selection in
 * place, call boundToAvailableSurface and invalidate. If no selection exists at layout time,
 * onLayout creates one covering the middle half of the surface, and onDraw hands outline drawing
 * to the listener when one is set.
 */
package com.ralvavan.utils.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

/**
 * This class is designed to provide a user interface for selecting a rectangular area from a given surface.
 */
public class RectSelectionTool extends View implements ScaleGestureDetector.OnScaleGestureListener, GestureDetector.OnGestureListener
{
    // CONSTANTS

    public final static int MIN_RECT_SIZE = 32;
    /**
     * A touch grabs a border when it is strictly less than this many pixels from it on either
     * side; see checkDistance and checkDistanceRange.
     */
    public final static int BORDER_SELECTION_DISTANCE = 25;


    /**
     * Listener interface
     */
    public interface RectSelectionToolListener
    {
        /**
         * Fired from onTouchEvent only when the gesture detector reports a single-pointer down as
         * handled, which onDown decides.
         */
        public void onRectUserInteractionStart();

        public void onRectUserInteractionEnd();

        /**
         * Replaces only the default outline and handles; the dimmed outside zone is always drawn
         * before this call. The rect passed is the live selection object.
         */
        public void onSelectionDraw(Canvas canvas, Rect rectSelection);
    }

    // FIELDS

    Paint _paintOutZone = new Paint();

    // Regular selection
    Paint _paintSelectInner = new Paint();

    /**
     * With no listener, onDraw uses the default outline and no interaction callbacks are made.
     */
    RectSelectionToolListener _listener = null;

    ScaleGestureDetector _scaleGestureDetector;
    GestureDetector _gestureDetector;

    /**
     * Null until set by the constructor or setAvailableSurface; otherwise onLayout fills it with
     * the view's own bounds.
     */
    Rect _availableSurface;
    /**
     * Gestures change this Rect in place, so a Rect given to setSelection(Rect) or read via
     * getSelection changes with it.
     */
    Rect _currentSelection;

    /**
     * Set together in onDown; a corner grab sets two flags. onScroll, boundToAvailableSurface and
     * the handle drawing read them, and a single-pointer up or cancel clears them.
     */
    boolean _leftBorderSelected = false;
    boolean _topBorderSelected = false;
    boolean _rightBorderSelected = false;
    boolean _bottomBorderSelected = false;
    /**
     * False while a touch grabbed no border, for example while the whole rect is being moved; set
     * back to true on release.
     */
    boolean _enableHandlesDraw = true;

    /**
     * The given Rects are stored, not copied. A selection that intersects the surface is clipped
     * to it, and one that doesn't is dropped so onLayout creates a centred default.
     */
    public RectSelectionTool(Context context, Rect availableSurface, Rect defaultSelection, RectSelectionToolListener listener)
    {
        super(context);

        // Draw colors style
        // Default transluscent black layer painted out of the selection zone
        _paintOutZone.setColor(0x99000000);

        // Default selection zone inner paint
        _paintSelectInner.setColor(0xBBCCCCCC);

        _paintSelectInner.setStyle(Paint.Style.STROKE);
        // Dashes 5.33 px long with 7.33 px gaps, starting at phase 0.
        _paintSelectInner.setPathEffect(new DashPathEffect(new float[] {5 + 1.0f / 3.0f, 7 + 1.0f / 3.0f}, 0));

        // Both detectors report back to this view and only receive events through onTouchEvent.
        _scaleGestureDetector = new ScaleGestureDetector(getContext(), this);
        _gestureDetector = new GestureDetector(getContext(), this);

        _availableSurface = availableSurface;
        _currentSelection = defaultSelection;

        // Check if the selection fits the available surface
        if(_currentSelection != null && _availableSurface != null)
        {
            // Rect.intersects is strict, so a selection that only shares an edge with the surface
            // counts as outside and is discarded.
            if(Rect.intersects(_availableSurface, _currentSelection))
                boundToAvailableSurface(true);
            else
                _currentSelection = null;
        }

        _listener = listener;
    }

    public RectSelectionTool(Context context)
    {
        this(context, null, null, null);
    }

    /**
     * The clamp is applied at once, but no redraw is requested here.
     */
    public void setAvailableSurface(Rect available)
    {
        _availableSurface = available;

        boundToAvailableSurface(true);
    }

    /**
     * Stores the reference as is, without bounding it to the surface or requesting a redraw;
     * onDraw draws nothing while it is null.
     */
    public void setSelection(Rect selection)
    {
        _currentSelection = selection;
    }

    /**
     * Reuses the existing Rect object when there is one, so any holder of that Rect sees the new
     * bounds. No bounding to the surface is applied.
     */
    public void setSelection(int left, int top, int right, int bottom)
    {
        if(_currentSelection == null)
            _currentSelection = new Rect();
        _currentSelection.set(left, top, right, bottom);
        invalidate();
    }

    /**
     * Resize and position the current selection to restrain it to the given available surface
     * Calling with strict = false will just put back the selection in available surface, where strict = true will apply a resize as well, so that no surface out of bound will
     * be selected
     * @param strict true to clip the selection to the available surface, false to move it back inside
     */
    protected void boundToAvailableSurface(boolean strict)
    {
        // Nothing to constrain until both rectangles exist.
        if(_currentSelection == null || _availableSurface == null)
            return;

        // First fix width and height according to MIN_RECT_SIZE
        if(_currentSelection.width() < MIN_RECT_SIZE)
        {
            // While the left border is dragged, the missing width is taken from the left so the
            // right edge stays put; otherwise the right edge moves out. For width 20 with left
            // grabbed, left moves 12 px left, giving 32.
            if(_leftBorderSelected)
                _currentSelection.left -= (MIN_RECT_SIZE - _currentSelection.width());
            else
                _currentSelection.right += (MIN_RECT_SIZE - _currentSelection.width());
        }

        if(_currentSelection.height() < MIN_RECT_SIZE)
        {
            // Same rule vertically: a grabbed top border moves up, otherwise the bottom moves
            // down.
            if(_topBorderSelected)
                _currentSelection.top -= (MIN_RECT_SIZE - _currentSelection.height());
            else
                _currentSelection.bottom += (MIN_RECT_SIZE - _currentSelection.height());
        }

        // Then apply rect position constraints
        // If the current operation was directive resize (left, top, right, bottom borders are selected), we need also to check that the selection don't get out of bound
        if(strict)
        {
            // Clamps each edge separately, which can shrink the rect. Since the size step ran
            // first, a rect grown past an edge is cut back. For example, left grabbed with
            // left=10, right=20 on a surface starting at 0: left becomes -2, then 0, leaving width
            // 20.
            if(_currentSelection.left < _availableSurface.left)
                _currentSelection.left = _availableSurface.left;

            if(_currentSelection.top < _availableSurface.top)
                _currentSelection.top = _availableSurface.top;

            if(_currentSelection.right > _availableSurface.right)
                _currentSelection.right = _availableSurface.right;

            if(_currentSelection.bottom > _availableSurface.bottom)
                _currentSelection.bottom = _availableSurface.bottom;
        }
        else
        {
            // Shifts the whole rect and keeps its size. If the rect is larger than the surface,
            // the right and bottom checks run last and win. For surface 0..100 and rect -10..150,
            // the rect first moves to 0..160 and then to -60..100.
            if(_currentSelection.left < _availableSurface.left)
                _currentSelection.offset(_availableSurface.left - _currentSelection.left, 0);

            if(_currentSelection.top < _availableSurface.top)
                _currentSelection.offset(0, _availableSurface.top - _currentSelection.top);

            if(_currentSelection.right > _availableSurface.right)
                _currentSelection.offset(_availableSurface.right - _currentSelection.right, 0);

            if(_currentSelection.bottom > _availableSurface.bottom)
                _currentSelection.offset(0, _availableSurface.bottom - _currentSelection.bottom);
        }
    }

    /**
     * Returns the live object, not a copy.
     */
    public Rect getSelection()
    {
        return _currentSelection;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        super.onLayout(changed, left, top, right, bottom);
        // A default selection is inset by a quarter of each dimension on every side. For a 400x300
        // view this gives (100, 75, 300, 225).
        if(_currentSelection == null)
        {
            _currentSelection = new Rect();
            if(_availableSurface == null)
            {
                int clipHalfWidth = (right - left) / 4;
                int clipHalfHeight = (bottom - top) / 4;

                _currentSelection.left = clipHalfWidth;
                _currentSelection.right = (right - left) - clipHalfWidth;
                _currentSelection.top = clipHalfHeight;
                _currentSelection.bottom = (bottom - top) - clipHalfHeight;
            }
            else
            {
                // Same rule relative to the surface. For surface (50, 50, 450, 350) the insets are
                // 100 and 75, giving (150, 125, 350, 275).
                int clipHalfWidth = _availableSurface.width() / 4;
                int clipHalfHeight = _availableSurface.height() / 4;

                _currentSelection.left = _availableSurface.left + clipHalfWidth;
                _currentSelection.right = _availableSurface.right - clipHalfWidth;
                _currentSelection.top = _availableSurface.top + clipHalfHeight;
                _currentSelection.bottom = _availableSurface.bottom - clipHalfHeight;
            }
        }

        // If the available surface has not been set by constructor or setAvailableSurface, then by default take the full view projection area
        if(_availableSurface == null)
            _availableSurface = new Rect(0, 0, right - left, bottom - top);
    }

    /**
     * Draws the outline one pixel outside the left and top edges. When handles are enabled, it
     * also draws 32 px squares centred on the corners and edge midpoints. With no border grabbed
     * all eight squares show; during a drag only the square matching the grabbed flags shows, for
     * example only the top-left corner when left and top are both set.
     */
    public void drawDefaultStyleSelectionAndHandles(Canvas canvas, Paint paint)
    {
        // Draw the selection zone
        canvas.drawRect(_currentSelection.left -1, _currentSelection.top - 1, _currentSelection.right, _currentSelection.bottom, paint);

        final boolean noActiveSelection = !hasActiveSelection();
        if (_enableHandlesDraw)
        {

            // Draw corner and edge selection handles
            if (noActiveSelection || (_leftBorderSelected && _topBorderSelected))
                canvas.drawRect(_currentSelection.left - 16.0f, _currentSelection.top - 16.0f, _currentSelection.left + 16.0f, _currentSelection.top + 16.0f, paint);

            if (noActiveSelection || (_topBorderSelected && !_leftBorderSelected && !_rightBorderSelected))
                canvas.drawRect(_currentSelection.left + _currentSelection.width() / 2 - 16.0f, _currentSelection.top - 16.0f, _currentSelection.left + _currentSelection.width() / 2 + 16.0f,
                        _currentSelection.top + 16.0f, paint);

            if (noActiveSelection || (_rightBorderSelected && _topBorderSelected))
                canvas.drawRect(_currentSelection.right - 16.0f, _currentSelection.top - 16.0f, _currentSelection.right + 16.0f, _currentSelection.top + 16.0f, paint);

            if (noActiveSelection || (_leftBorderSelected && !_topBorderSelected && !_bottomBorderSelected))
                canvas.drawRect(_currentSelection.left - 16.0f, _currentSelection.top + _currentSelection.height() / 2 - 16.0f, _currentSelection.left + 16.0f,
                        _currentSelection.top + _currentSelection.height() / 2 + 16.0f, paint);

            if (noActiveSelection || (_rightBorderSelected && !_topBorderSelected && !_bottomBorderSelected))
                canvas.drawRect(_currentSelection.right - 16.0f, _currentSelection.top + _currentSelection.height() / 2 - 16.0f, _currentSelection.right + 16.0f,
                        _currentSelection.top + _currentSelection.height() / 2 + 16.0f, paint);

            if (noActiveSelection || (_leftBorderSelected && _bottomBorderSelected))
                canvas.drawRect(_currentSelection.left - 16.0f, _currentSelection.bottom - 16.0f, _currentSelection.left + 16.0f, _currentSelection.bottom + 16.0f, paint);

            if (noActiveSelection || (_bottomBorderSelected && !_leftBorderSelected && !_rightBorderSelected))
                canvas.drawRect(_currentSelection.left + _currentSelection.width() / 2 - 16.0f, _currentSelection.bottom - 16.0f, _currentSelection.left + _currentSelection.width() / 2 + 16.0f,
                        _currentSelection.bottom + 16.0f, paint);

            if (noActiveSelection || (_rightBorderSelected && _bottomBorderSelected))
                canvas.drawRect(_currentSelection.right - 16.0f, _currentSelection.bottom - 16.0f, _currentSelection.right + 16.0f, _currentSelection.bottom + 16.0f, paint);
        }
    }

    public void drawDefaultStyleSelectionAndHandles(Canvas canvas)
    {
        drawDefaultStyleSelectionAndHandles(canvas, _paintSelectInner);
    }

    /**
     * Tiles the canvas outside the selection with four non-overlapping rects: full-height strips
     * to the left and right, then above and below within the selection's width. Without overlaps
     * the translucent paint has the same darkness everywhere. Canvas size is used, not the
     * surface.
     */
    public void drawDefaultStyleGreyedZone(Canvas canvas, Paint paint)
    {
        // Draw the out of selection zone layer
        canvas.drawRect(0, 0, _currentSelection.left, canvas.getHeight(), paint);

        canvas.drawRect(_currentSelection.right, 0, canvas.getWidth(), canvas.getHeight(), paint);

        canvas.drawRect(_currentSelection.left, 0, _currentSelection.right, _currentSelection.top, paint);

        canvas.drawRect(_currentSelection.left, _currentSelection.bottom, _currentSelection.right, canvas.getHeight(), paint);
    }

    public void drawDefaultStyleGreyedZone(Canvas canvas)
    {
        drawDefaultStyleGreyedZone(canvas, _paintOutZone);
    }

    /**
     * Dims the outside zone first so the outline and handles are painted over it.
     */
    public void drawDefaultStyle(Canvas canvas)
    {
        drawDefaultStyleGreyedZone(canvas);

        drawDefaultStyleSelectionAndHandles(canvas);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        if(_currentSelection == null)
            return;

        // Draw the out of selection zone layer
        canvas.drawRect(0, 0, _currentSelection.left, canvas.getHeight(), _paintOutZone);

        canvas.drawRect(_currentSelection.right, 0, canvas.getWidth(), canvas.getHeight(), _paintOutZone);

        canvas.drawRect(_currentSelection.left, 0, _currentSelection.right, _currentSelection.top, _paintOutZone);

        canvas.drawRect(_currentSelection.left, _currentSelection.bottom, _currentSelection.right, canvas.getHeight(), _paintOutZone);

        // The dimmed zone above is drawn in both cases; a listener only replaces the outline and
        // handles.
        if(_listener == null)
        {
            // Use default draw preferences
            drawDefaultStyleSelectionAndHandles(canvas);
        }
        else
            _listener.onSelectionDraw(canvas, _currentSelection);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // The scale detector sees every event. The gesture detector is skipped while a pinch runs
        // so two fingers don't also scroll, and its result then replaces isHandled.
        boolean isHandled = _scaleGestureDetector.onTouchEvent(event);
        if(!_scaleGestureDetector.isInProgress())
            isHandled = _gestureDetector.onTouchEvent(event);

        // The start is reported only when onDown found the touch inside the selection grown by
        // MIN_RECT_SIZE.
        if (isHandled && event.getActionMasked() == MotionEvent.ACTION_DOWN && event.getPointerCount() == 1)
        {
            //handles touch
            performRectUserInteractionStart();
        }

        // Every single-pointer up or cancel clears the border flags, restores the handles and reports end,
        // whether or not a start was reported.
        if ((event.getActionMasked() == MotionEvent.ACTION_UP && event.getPointerCount() == 1) || event.getActionMasked() == MotionEvent.ACTION_CANCEL)
        {
            _leftBorderSelected = _topBorderSelected = _rightBorderSelected = _bottomBorderSelected = false;

            _enableHandlesDraw = true;
            invalidate(); //need to re-draw

            performRectUserInteractionEnd();
        }

        // If this also returns false for a down, Android delivers no further events of that
        // gesture to this view.
        return isHandled || super.onTouchEvent(event);
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector)
    {
        float scaleFactor = detector.getScaleFactor();

        float widthWithScale = _currentSelection.width() * scaleFactor;
        float heightWithScale = _currentSelection.height() * scaleFactor;

        float widthOffset = _currentSelection.width() - widthWithScale;
        float heightOffset = _currentSelection.height() - heightWithScale;

        // Insets each side by half the size change so the centre stays fixed. The int cast binds
        // before the division: width 200 at factor 1.108 gives an offset of -21.6, then -21, then
        // -10 per side, so the new width is 220.
        _currentSelection.inset((int) widthOffset / 2, (int) heightOffset / 2);

        // Strict bounding also enforces MIN_RECT_SIZE after a shrinking pinch.
        boundToAvailableSurface(true);

        invalidate();

        return true;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
    {
        boolean isHandled = false;

        // distanceX and distanceY are the previous minus the current finger position, so
        // subtracting them makes a grabbed edge follow the finger. Each compound assignment
        // truncates its result to int.
        if (hasActiveSelection())
        {
            //specific scroll to handle
            if (_leftBorderSelected)
                _currentSelection.left -= distanceX;

            if (_rightBorderSelected)
                _currentSelection.right -= distanceX;

            if (_topBorderSelected)
                _currentSelection.top -= distanceY;

            if (_bottomBorderSelected)
                _currentSelection.bottom -= distanceY;

            // Strict mode keeps a dragged edge from leaving the surface.
            boundToAvailableSurface(true);

            invalidate();

            isHandled = true;
        }
        else
        {
            //scroll background
            _currentSelection.offset((int)-distanceX, (int)-distanceY);

            boundToAvailableSurface(false);

            invalidate();

            isHandled = true;
        }

        return isHandled;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector)
    {
        // Returning true is required for the detector to deliver onScale calls.
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector)
    {
    }

    private boolean hasActiveSelection()
    {
        return _leftBorderSelected || _topBorderSelected || _rightBorderSelected || _bottomBorderSelected;
    }

    /**
     * True when the touch is strictly within the distance of the edge. For an edge at 100, touches
     * in (75, 125) qualify.
     */
    private boolean checkDistance(float touch, int rect)
    {
        return (touch - BORDER_SELECTION_DISTANCE < rect && touch + BORDER_SELECTION_DISTANCE > rect);
    }
    /**
     * The range extends past both ends so corners can be grabbed. For top 100 and bottom 300, y
     * must lie in (75, 325).
     */
    private boolean checkDistanceRange(float touch, int min, int max)
    {
        return (touch > min - BORDER_SELECTION_DISTANCE && touch < max + BORDER_SELECTION_DISTANCE);
    }

    @Override
    public boolean onDown(MotionEvent e)
    {
        // Each flag needs proximity to its edge and a position within the extended span of that
        // edge. If the rect is narrower than 50 px, left and right can both be set.
        _leftBorderSelected = checkDistance(e.getX(), _currentSelection.left) &&
                checkDistanceRange(e.getY(), _currentSelection.top, _currentSelection.bottom);

        _rightBorderSelected = checkDistance(e.getX(), _currentSelection.right) &&
                checkDistanceRange(e.getY(), _currentSelection.top, _currentSelection.bottom);

        _topBorderSelected = checkDistance(e.getY(), _currentSelection.top) &&
                checkDistanceRange(e.getX(), _currentSelection.left, _currentSelection.right);

        _bottomBorderSelected = checkDistance(e.getY(), _currentSelection.bottom) &&
                checkDistanceRange(e.getX(), _currentSelection.left, _currentSelection.right);

        // Handles are hidden while no border is grabbed; onTouchEvent restores them on release.
        _enableHandlesDraw = hasActiveSelection();

        // Grows the rect in place to test the touch, then shrinks it back. Every border grab lies
        // inside this margin, so a grab always reports handled. A touch 20 px left of the left
        // edge also counts.
        _currentSelection.inset(-MIN_RECT_SIZE, -MIN_RECT_SIZE);
        boolean isHandled = _currentSelection.contains((int) e.getX(),(int)e.getY());
        _currentSelection.inset(MIN_RECT_SIZE, MIN_RECT_SIZE);

        return isHandled;
    }

    @Override
    public void onShowPress(MotionEvent e)
    {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e)
    {
        // Taps are not consumed.
        return false;
    }


    @Override
    public void onLongPress(MotionEvent e)
    {
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
    {
        // Flings are not consumed, so a selection doesn't keep moving after release.
        return false;
    }

    /**
     * Both notifications are skipped when no listener is set.
     */
    private void performRectUserInteractionStart()
    {
        if (_listener != null)
        {
            _listener.onRectUserInteractionStart();
        }
    }

    private void performRectUserInteractionEnd()
    {
        if (_listener != null)
        {
            _listener.onRectUserInteractionEnd();
        }
    }
}
