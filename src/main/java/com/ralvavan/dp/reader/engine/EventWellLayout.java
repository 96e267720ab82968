/*
 * Turns raw touches on a full-size frame into typed gestures and routes them. Android's
 * GestureDetector and ScaleGestureDetector see every touch. Each detected gesture starts in
 * gesture(), which ends any gesture in progress, offers the new one to the receivers in list order
 * until one returns true, and tells every global listener which receiver took it. Later steps of
 * the same type go only to that receiver, and end() closes the gesture for it and for the global
 * listeners. A static instance and a static clipping switch are shared across the process.
 */
package com.ralvavan.dp.reader.engine;

import android.content.Context;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.FrameLayout;

import com.ralvavan.dp.reader.engine.ITouchEventWell.GestureDirection;
import com.ralvavan.dp.reader.engine.ITouchEventWell.GestureType;
import com.ralvavan.dp.reader.model.Constants;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Lies under the views it serves and takes the touches they leave: it detects taps, double taps,
 * long presses, scrolls and scales, offers each gesture to its receivers (the last added first)
 * until one handles it, and tells its global listeners of each gesture and its end. With the
 * clipping gesture on, a long press asks for the clipping tool and deactivates the well until
 * activate(); the activity of the well, when it is an OnClippingRequest, opens the tool.
 */
public class EventWellLayout extends FrameLayout {

    /**
     * Told of every gesture's start and end whether or not a receiver took it; the receiver
     * argument is null when none did.
     */
    public interface GlobalGestureListener {
        void onGestureHandled(ITouchEventWell eventWell, GestureType gestureType, GestureDirection gestureDirection, Constants.Point pPrecision);

        void onGestureEnded(ITouchEventWell eventWell, GestureType gestureType, GestureDirection gestureDirection);
    }

    private static EventWellLayout sInstance;
    /**
     * Static, so it applies to every well, not just the current one.
     */
    private static boolean sClippingGestureEnabled;

    /**
     * Set to false by a clipping request; onTouchEvent then ignores touches until activate().
     */
    private boolean _active = true;
    private boolean _positionFromScreen;
    private CopyOnWriteArrayList<ITouchEventWell> _receivers = new CopyOnWriteArrayList<ITouchEventWell>();
    private CopyOnWriteArrayList<GlobalGestureListener> _gestureListeners = new CopyOnWriteArrayList<GlobalGestureListener>();
    private GestureDetector _gestureDetector;
    private ScaleGestureDetector _scaleDetector;

    /**
     * _type, _direction and _handler describe the gesture in progress; a null _type means none is
     * in progress.
     */
    private GestureType _type;
    private GestureDirection _direction;
    private ITouchEventWell _handler;

    public EventWellLayout(Context context) {
        super(context);
        _gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true on down makes the detector keep following the touch, so that
                // later taps, scrolls and long presses are reported.
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                gestureOnce(GestureType.SingleTapUpConfirmed, point(e));
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                gestureOnce(GestureType.DoubleTap, point(e));
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                if (sClippingGestureEnabled) {
                    requestClipping(point(e));
                } else {
                    gestureOnce(GestureType.LongPress, point(e));
                }
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // No scroll is reported while scaling; e1 can be null when the detector has no
                // down event for this stream.
                if (_type == GestureType.Scale || _scaleDetector.isInProgress() || e1 == null) {
                    return false;
                }
                // The first scroll step picks the axis once from the total movement since the
                // down. For example, dx = -30 and dy = 10 give ScrollHorizontal, Left, with a
                // value of -30. Later steps keep that axis even if the finger turns.
                if (_type != GestureType.ScrollHorizontal && _type != GestureType.ScrollVertical) {
                    float dx = e2.getX() - e1.getX();
                    float dy = e2.getY() - e1.getY();
                    if (Math.abs(dx) >= Math.abs(dy)) {
                        gesture(GestureType.ScrollHorizontal, dx < 0 ? GestureDirection.Left : GestureDirection.Right, point(e2), dx);
                    } else {
                        gesture(GestureType.ScrollVertical, dy < 0 ? GestureDirection.Up : GestureDirection.Down, point(e2), dy);
                    }
                } else {
                    // distanceX and distanceY are the old position minus the new one, so negating
                    // them gives the step's movement with the same sign as the first step's dx or
                    // dy.
                    gesture(_type, _direction, point(e2), _type == GestureType.ScrollHorizontal ? -distanceX : -distanceY);
                }
                return true;
            }
        });
        _scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The value is the factor of this step alone, for example 1.05 for a 5% spread,
                // not the total since the scale began.
                gesture(GestureType.Scale, GestureDirection.None, new Constants.Point(detector.getFocusX(), detector.getFocusY()), detector.getScaleFactor());
                return true;
            }
        });
    }

    /**
     * @return the well of the reader shown last
     */
    public static synchronized EventWellLayout getInstance(Context context) {
        // A new well is created only when none has been set; ReaderView sets its own well through
        // setInstance in its constructor.
        if (sInstance == null) {
            sInstance = new EventWellLayout(context);
        }
        return sInstance;
    }

    static synchronized void setInstance(EventWellLayout instance) {
        sInstance = instance;
    }

    public void activate() {
        _active = true;
    }

    public static void enableClippingGesture(boolean enable) {
        sClippingGestureEnabled = enable;
    }

    /**
     * @param positionFromScreen true to give receivers screen coordinates
     */
    public void setPositionFromScreen(boolean positionFromScreen) {
        _positionFromScreen = positionFromScreen;
    }

    public void addViewToHandelGesture(GlobalGestureListener listener) {
        _gestureListeners.addIfAbsent(listener);
    }

    public void addViewToReceiveEvents(ITouchEventWell receiver) {
        if (!_receivers.contains(receiver)) {
            // The receiver is inserted at index 0, so the latest receiver is offered each gesture
            // first; a receiver already present keeps its place.
            _receivers.add(0, receiver);
        }
    }

    public void removeViewToReceiveEvents(ITouchEventWell receiver) {
        _receivers.remove(receiver);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false while inactive leaves the touch for other views.
        if (!_active) {
            return false;
        }
        // Both detectors see every event, the scale detector first, so that isInProgress is
        // current when onScroll checks it.
        _scaleDetector.onTouchEvent(event);
        _gestureDetector.onTouchEvent(event);
        int action = event.getActionMasked();
        // Up and cancel end any scroll or scale and then send a one-shot TouchUp, so receivers see
        // the gesture's end before the touch-up.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            end();
            gestureOnce(GestureType.TouchUp, point(event));
        }
        return true;
    }

    private Constants.Point point(MotionEvent event) {
        return _positionFromScreen ? new Constants.Point(event.getRawX(), event.getRawY()) : new Constants.Point(event.getX(), event.getY());
    }

    /**
     * Calling end() before and after makes the one-shot gesture start fresh even when its type
     * matches the last one, and close at once, so its receiver gets onGestureEnd right away.
     */
    private void gestureOnce(GestureType type, Constants.Point p) {
        end();
        gesture(type, GestureDirection.None, p, 0);
        end();
    }

    /**
     * A step of a gesture; the first step of a new gesture picks its receiver and is told to the
     * global listeners.
     */
    private void gesture(GestureType type, GestureDirection direction, Constants.Point p, float value) {
        // A step counts as new when its type differs from the one in progress; a change of
        // direction within the same type stays the same gesture.
        boolean first = _type != type;
        if (first) {
            end();
            _type = type;
            _direction = direction;
            for (ITouchEventWell receiver : _receivers) {
                // The first receiver that returns true takes the gesture. If none does, _handler
                // stays null and the gesture's later steps go nowhere, while the global listeners
                // are still told, with a null receiver.
                if (receiver.onGesture(type, direction, p, value)) {
                    _handler = receiver;
                    break;
                }
            }
            for (GlobalGestureListener listener : _gestureListeners) {
                listener.onGestureHandled(_handler, type, direction, p);
            }
        } else if (_handler != null) {
            _handler.onGesture(type, direction, p, value);
        }
    }

    private void end() {
        // The fields are cleared before the callbacks, so a callback that starts a gesture doesn't
        // end this one a second time; _direction is kept because the callbacks read it.
        if (_type != null) {
            GestureType type = _type;
            ITouchEventWell handler = _handler;
            _type = null;
            _handler = null;
            if (handler != null) {
                handler.onGestureEnd(type, _direction);
            }
            for (GlobalGestureListener listener : _gestureListeners) {
                listener.onGestureEnded(handler, type, _direction);
            }
        }
    }

    /**
     * Asks for the clipping tool over a third of the well around p.
     */
    private void requestClipping(Constants.Point p) {
        // The well stays inactive even when its context can't open the tool; only activate() turns
        // it back on.
        _active = false;
        // For a 900x1200 well and a press at (450,600), w=300 and h=400, giving
        // Rect(300,400,600,800). Near the edges the rectangle extends past the well.
        int w = getWidth() / 3;
        int h = getHeight() / 3;
        // Only the reader of this well hears it; the others may be finished.
        if (getContext() instanceof OnClippingRequest) {
            ((OnClippingRequest) getContext()).requestClippingTool(new Rect((int) p.x - w / 2, (int) p.y - h / 2, (int) p.x + w / 2, (int) p.y + h / 2));
        }
    }
}
