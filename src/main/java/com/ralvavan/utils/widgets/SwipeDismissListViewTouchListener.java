/*
 * Runs as a ListView's OnTouchListener and turns horizontal drags on rows into dismissals.
 * ACTION_DOWN records the row under the finger when canDismiss allows it. ACTION_MOVE starts a
 * swipe past the touch slop, then moves and fades the row. ACTION_UP or ACTION_CANCEL picks
 * between sliding the row off or back in slideRow, which reports a dismissal only after its
 * animation ends. Per-gesture state lives in the _down fields, _swiping and the VelocityTracker,
 * and it is cleared at the end of each tracked gesture.
 */
package com.ralvavan.utils.widgets;

import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.ListView;

/**
 * Lets the user drag a row of a ListView sideways: dragged past half the list's width, or flung,
 * the row slides out and the callbacks are told to remove it; otherwise it slides back.
 */
public class SwipeDismissListViewTouchListener implements View.OnTouchListener {

    /**
     * Here onDismiss always receives a one-element array holding the position recorded at
     * ACTION_DOWN.
     */
    public interface DismissCallbacks {
        boolean canDismiss(int position);

        void onDismiss(ListView listView, int[] reverseSortedPositions);
    }

    protected ListView _listView;
    protected DismissCallbacks _callbacks;
    protected int _slop;
    protected int _minFlingVelocity;
    protected long _animationTime;

    protected View _downView;
    protected int _downPosition;
    protected float _downX;
    protected boolean _swiping;
    protected VelocityTracker _velocityTracker;

    public SwipeDismissListViewTouchListener(ListView listView, DismissCallbacks callbacks) {
        _listView = listView;
        _callbacks = callbacks;
        ViewConfiguration configuration = ViewConfiguration.get(listView.getContext());
        _slop = configuration.getScaledTouchSlop();
        // The fling threshold is 16 times the system minimum; a minimum of 50 px/s becomes 800
        // px/s.
        _minFlingVelocity = configuration.getScaledMinimumFlingVelocity() * 16;
        // The platform's short animation time is used for both the slide-out and the slide-back.
        _animationTime = listView.getResources().getInteger(android.R.integer.config_shortAnimTime);
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                _downView = null;
                _downPosition = _listView.pointToPosition((int) event.getX(), (int) event.getY());
                if (_downPosition != AdapterView.INVALID_POSITION && _callbacks.canDismiss(_downPosition)) {
                    // getChildAt takes an index among the visible children, so the first visible
                    // position is subtracted.
                    _downView = _listView.getChildAt(_downPosition - _listView.getFirstVisiblePosition());
                    _downX = event.getRawX();
                    // A tracker is obtained only for a row that may be dismissed; the later cases
                    // return early while _downView is null.
                    _velocityTracker = VelocityTracker.obtain();
                    _velocityTracker.addMovement(event);
                }
                // Returning false leaves the down event to the list, so it can still scroll or
                // click.
                return false;

            case MotionEvent.ACTION_MOVE:
                if (_downView == null) {
                    return false;
                }
                _velocityTracker.addMovement(event);
                float deltaX = event.getRawX() - _downX;
                // Only horizontal distance is tested against the slop.
                if (!_swiping && Math.abs(deltaX) > _slop) {
                    _swiping = true;
                    _listView.requestDisallowInterceptTouchEvent(true);
                    // the list stops its own scroll or press on this row
                    MotionEvent cancel = MotionEvent.obtain(event);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    _listView.onTouchEvent(cancel);
                    cancel.recycle();
                }
                if (_swiping) {
                    _downView.setTranslationX(deltaX);
                    // Alpha falls linearly with distance; a drag of half the list's width gives
                    // 0.5.
                    _downView.setAlpha(Math.max(0f, 1f - Math.abs(deltaX) / _listView.getWidth()));
                    // Consuming the move keeps the list from handling it while the row follows the
                    // finger.
                    return true;
                }
                return false;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (_downView == null) {
                    return false;
                }
                boolean wasSwiping = _swiping;
                float dx = event.getRawX() - _downX;
                boolean dismiss = false;
                // A cancel never dismisses, so the row slides back.
                if (_swiping && event.getActionMasked() == MotionEvent.ACTION_UP) {
                    _velocityTracker.addMovement(event);
                    _velocityTracker.computeCurrentVelocity(1000);
                    float velocityX = _velocityTracker.getXVelocity();
                    // A row dismisses when dragged past half the width, or when flung fast enough
                    // in the drag's direction. Width 600, dx -200 and velocity -1000 px/s against
                    // an 800 px/s threshold dismiss it to the left.
                    dismiss = Math.abs(dx) > _listView.getWidth() / 2
                            || (Math.abs(velocityX) > _minFlingVelocity && (velocityX < 0) == (dx < 0));
                }
                slideRow(_downView, _downPosition, dismiss, dx < 0);
                _velocityTracker.recycle();
                _velocityTracker = null;
                _downView = null;
                _swiping = false;
                // The up event is consumed only after a swipe, so a plain tap still reaches the
                // list as a click.
                return wasSwiping;
        }
        return false;
    }

    private void slideRow(final View row, final int position, final boolean dismiss, boolean toLeft) {
        // A dismissal slides the row a full list width in the drag's direction while fading it
        // out; otherwise it returns to offset 0 at full opacity.
        row.animate().translationX(dismiss ? (toLeft ? -1 : 1) * _listView.getWidth() : 0).alpha(dismiss ? 0f : 1f)
                .setDuration(_animationTime).withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        if (dismiss) {
                            // the row view is recycled by the list
                            row.setTranslationX(0);
                            row.setAlpha(1f);
                            // position is the one recorded at ACTION_DOWN.
                            _callbacks.onDismiss(_listView, new int[]{position});
                        }
                    }
                });
    }
}
