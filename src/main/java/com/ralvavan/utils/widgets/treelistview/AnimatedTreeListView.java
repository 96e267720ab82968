/*
 * Adds slide animations to tree group expand and collapse by wrapping the tree adapter in a glue
 * adapter that starts animations from getView. On expand or collapse, the affected child positions
 * are recorded in _scheduledAnimations and the list is refreshed, so getView picks them up and
 * moves each started animation into _runningAnimations. The collapse event reaches the parent
 * class only after every collapse animation has ended, or when a 300 ms timeout, the next expand
 * or the next collapse forces it. The shared maps, _collapsingGroup and _hasDispatchedCollapse tie
 * these steps together and are all touched on the UI thread.
 */
package com.ralvavan.utils.widgets.treelistview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Matrix;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.Transformation;
import android.widget.AbsListView;

import java.util.HashMap;
import java.util.Map;

/**
 * An extension of TreeListView which adds supports for collapse and expand
 * animations.
 *
 */
public class AnimatedTreeListView extends TreeListView {

    /**
     * Caps how many rows one expand or collapse animates; a group of 40 children spanning
     * positions 3 to 42 schedules only positions 3 to 27.
     */
    public static final int MAX_ANIM_PENDING = 25;
    /**
     * Duration of each row animation; the 300 ms timeout posted in scheduleCollapsedAnimation
     * leaves 50 ms beyond it.
     */
    static final int ANIM_TIME = 250; // ms
    static final AbsListView.LayoutParams sDefaultLP = new AbsListView.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
    );

    /**
     * Collapsing rows speed up as they leave; expanding rows slow down as they arrive.
     */
    static final Interpolator sAccelerate = new AccelerateInterpolator();
    static final Interpolator sDecelerate = new DecelerateInterpolator();

    // whether the pending collapse event has already been dispatched to the parent class
    protected boolean _hasDispatchedCollapse = true;

    /**
     * _collapsingGroup holds the position of the group last expanded or collapsed, which is the
     * group a deferred collapse event is reported for.
     */
    protected boolean _needsTransientClean = false;
    protected int _collapsingGroup;

    /**
     * List position mapped to the direction waiting to start, true for collapse and false for
     * expand; entries leave once getView starts their animation.
     */
    protected SparseArray<Boolean> _scheduledAnimations = new SparseArray<Boolean>();
    /**
     * Started animations mapped to their row views, so listeners can find the view and know when
     * the last one has finished.
     */
    protected Map<Animation, View> _runningAnimations = new HashMap<Animation, View>();

    private static void log(String mess) {
        Log.d("AnimatedTreeListView", mess);
    }

    /**
     * Standard view constructor
     */
    public AnimatedTreeListView(Context context) {
        super(context);
    }

    /**
     * Wraps the adapter in an animated glue adapter and sets it on the list
     *
     * @param adapter
     */
    @Override
    public void setTreeAdapter(ITreeAdapter adapter) {
        // The glue adapter is built here instead of in the parent so that getView can attach
        // scheduled animations.
        _treeAdapter = adapter;
        _glueAdapter = adapter != null ? new AnimatedTreeGlueAdapter(adapter) : null;
        super.setAdapter(_glueAdapter);
    }

    /**
     * Any deferred collapse is delivered first, so the parent sees the previous collapse before
     * this expand.
     */
    @Override
    protected void dispatchGroupExpanded(int position) {
        // we check if a collapse is pending and dispatch it since it was naturally collapsed and
        // not truncated somewhere in the middle
        checkForPendingCollapse();

        _collapsingGroup = position;
        super.dispatchGroupExpanded(position);
        // The node's _left and _right bound the list positions of the expanded children, and those
        // rows are scheduled to slide in.
        TreeGlueAdapter.Node node = _glueAdapter.getChildrenNode(position);
        if (node != null) {
            // animate the children of the expanded group
            scheduleCollapsedAnimation(false, node._left, node._right);
        }
    }

    /**
     * Delivers a held-back collapse at most once, since the flag goes back to true right after.
     */
    private void checkForPendingCollapse() {
        if (!_hasDispatchedCollapse) {
            // check if we still need to dispatch a collapsed event (which we skiped when an
            // expand event has been triggered)
            super.dispatchGroupCollapsed(_collapsingGroup);
            _hasDispatchedCollapse = true;
        }
    }

    /**
     * Unlike expand, the parent call is held back here and made later by the collapse listener,
     * the timeout or the next group event.
     */
    @Override
    protected void dispatchGroupCollapsed(int position) {
        // we check if a collapse is pending and dispatch it since it was naturally collapsed and
        // not truncated somewhere in the middle
        checkForPendingCollapse();

        _collapsingGroup = position;
        // From here on the collapse is owed to the parent class until one of the flush paths sets
        // the flag back.
        _hasDispatchedCollapse = false; // should only be set to true then, whether or not an expand event has occurred
        TreeGlueAdapter.Node node = _glueAdapter.getChildrenNode(position);
        if (node != null) {
            scheduleCollapsedAnimation(true, node._left, node._right);
        } else {
            // With no children to animate, nothing would ever end an animation, so the collapse is
            // delivered at once.
            checkForPendingCollapse();
        }
    }

    @SuppressLint("NewApi")
    private void scheduleCollapsedAnimation(boolean collapsed, int startPos, int endPos) {
        // Clearing both maps drops the previous run's animations, so their end callbacks find no
        // view and dispatch nothing.
        _scheduledAnimations.clear();
        _runningAnimations.clear();
        // Keys are list positions from startPos upward, and the loop stops at the cap even if
        // endPos is larger.
        for (int i = startPos; i <= endPos && _scheduledAnimations.size() < MAX_ANIM_PENDING; ++i) {
            log("Scheduling animation for " + (getFirstVisiblePosition() + i));
            _scheduledAnimations.put(i, collapsed);
        }
        ((AnimatedTreeGlueAdapter) getAdapter()).notifyDataSetChanged();

        // a timeout will kill any stuck animation and reset everything
        removeCallbacks(_animationTimeOut);
        // Any earlier timeout is removed first, so only the latest schedule's timer runs.
        postDelayed(_animationTimeOut, 300L);
    }

    /**
     * A null direction is treated as expand; subclasses can override this to supply a different
     * animation.
     */
    protected Animation createAnimation(View target, Boolean scheduledCollapse, int position, int index) {
        return new CollapseAnimation(target, scheduledCollapse != null ? scheduledCollapse.booleanValue() : false, index);
    }

    /**
     * Hook for subclasses; this version ignores every argument and always returns match-parent
     * width and wrap-content height.
     */
    protected AbsListView.LayoutParams createLayoutParams(View target, Boolean scheduledCollapse, int position, int index) {
        AbsListView.LayoutParams result = new AbsListView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        return result;
    }

    /**
     * Slides one row sideways, measuring its natural height once when built.
     */
    private class CollapseAnimation extends Animation {

        View _target;
        boolean _collapse;
        int _base;

        CollapseAnimation(View target, boolean collapse, int index) {
            _target = target;
            _collapse = collapse;

            // retrieve base size of view in an undefined scroll
            ViewGroup.LayoutParams save = _target.getLayoutParams();
            // Default layout params are set briefly so the row is measured at the list's exact
            // width with unbounded height, then the caller's params are restored.
            _target.setLayoutParams(sDefaultLP);
            _target.measure(
                    View.MeasureSpec.makeMeasureSpec(getMeasuredWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
            );
            _target.setLayoutParams(save);
            _base = target.getMeasuredHeight(); // TODO See if we should substract padding from that

            log("Created animation " + hashCode() + " for view " + _target + " with a base of " + _base);

            setDuration(ANIM_TIME);
            // Duration and interpolator are fixed at build time, so one instance always runs in a
            // single direction.
            setInterpolator(collapse ? sAccelerate : sDecelerate);
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            Matrix matrix = t.getMatrix();
            // deform runs 0 to 1 on collapse and 1 to 0 on expand; with a 400 px wide row and
            // interpolated time 0.25, collapse shifts 100 px right and expand shifts 300 px.
            float deform = _collapse ? interpolatedTime : (1f - interpolatedTime);
            matrix.setTranslate(_target.getMeasuredWidth() * deform, 0.0f);
        }

        /**
         * Both overrides return true so the framework treats the matrix and bounds as changing
         * every frame.
         */
        @Override
        public boolean willChangeTransformationMatrix() {
            return true;
        }

        @Override
        public boolean willChangeBounds() {
            return true;
        }
    }

    /**
     * Ends a collapse run by hiding each finished row and, after the last tracked one, passing the
     * collapse on to the parent.
     */
    private Animation.AnimationListener _collapseAnimationListener = new Animation.AnimationListener() {

        @Override
        public void onAnimationStart(Animation animation) {
            log("Collapse start (pending: " + _scheduledAnimations.size() + ", running: " + _runningAnimations.size() + ")");
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            log("Collapse end (pending: " + _scheduledAnimations.size() + ", running: " + _runningAnimations.size() + ") " + animation.hashCode());

            // make finished animation disappear immediately
            View supposedView = _runningAnimations.get(animation);
            // GONE removes the slid-out row from layout at once; getView sets it visible again
            // when the view is reused.
            if (supposedView != null) {
                supposedView.setVisibility(View.GONE);
            }

            _runningAnimations.remove(animation);
            // An animation dropped from the maps by a clear gives a null view, so it cannot
            // trigger a second collapse dispatch.
            if (supposedView != null && _runningAnimations.isEmpty()) {
                log("No animation running, dispatching collapse");

                AnimatedTreeListView.super.dispatchGroupCollapsed(_collapsingGroup);
                _hasDispatchedCollapse = true;
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
            // unused
        }
    };

    /**
     * Ends an expand run; the parent already got its expand event, so only the list needs
     * refreshing.
     */
    private Animation.AnimationListener _expandAnimationListener = new Animation.AnimationListener() {

        @Override
        public void onAnimationStart(Animation animation) {
            log("Expand start (pending: " + _scheduledAnimations.size() + ", running: " + _runningAnimations.size() + ")");
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            log("Expand end (pending: " + _scheduledAnimations.size() + ", running: " + _runningAnimations.size() + ")");
            _runningAnimations.remove(animation);
            // After the last expand animation ends, a refresh rebuilds rows with plain layout
            // params and no animation.
            if (_runningAnimations.isEmpty()) {
                log("Expanding done.");

                ((AnimatedTreeGlueAdapter) getAdapter()).notifyDataSetChanged();
                _scheduledAnimations.clear();
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
            // unused
        }
    };

    private Runnable _animationTimeOut = new Runnable() {

        @Override
        public void run() {
            // Fires 300 ms after scheduling and forces the deferred collapse out even if
            // animations stalled or never started.
            checkForPendingCollapse();

            // make it so that with the next refresh, no view in this component will be animating
            AnimatedTreeListView.this._scheduledAnimations.clear();
            // With both maps empty, the next getView pass gives every row default params and
            // clears its animation.
            AnimatedTreeListView.this._runningAnimations.clear();
        }
    };

    /**
     * Adds animation start to row creation, keyed by list position.
     */
    private class AnimatedTreeGlueAdapter extends TreeGlueAdapter {

        public AnimatedTreeGlueAdapter(ITreeAdapter adapter) {
            super(adapter);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            log("Getting view " + position);
            View view = super.getView(position, convertView, parent);

            // if there is an animation scheduled to start
            Boolean scheduledAnim = _scheduledAnimations.get(position, null);
            // A scheduled entry starts its animation only when the list actually asks for that
            // row, such as after the notifyDataSetChanged in scheduleCollapsedAnimation.
            if (scheduledAnim != null) {

                // The position inside the node is passed to the layout and animation hooks as
                // their index argument.
                Node node = _glueAdapter.getNodeForPosition(position);
                int posInAdapter = _glueAdapter.getPositionInNode(node, position);

                view.setLayoutParams(createLayoutParams(view, scheduledAnim, position, posInAdapter));

                Animation anim = createAnimation(view, scheduledAnim, position, posInAdapter);
                // The direction flag selects the listener, so collapse and expand runs finish
                // along different paths.
                anim.setAnimationListener(scheduledAnim ? _collapseAnimationListener : _expandAnimationListener);
                view.startAnimation(anim);

                // Moving the entry from scheduled to running keeps the same row from starting a
                // second animation on the next getView.
                _scheduledAnimations.remove(position);
                _runningAnimations.put(anim, view);
                log("Scheduled animation for view " + position + " is now live, it will "
                        + (scheduledAnim ? "collapse" : "expand")
                        + " and starts at " + view.getLayoutParams().height
                        + " " + anim.hashCode());
            } else {
                // Reused views may keep params or an animation from an earlier run, so both are
                // reset here.
                view.setLayoutParams(new AbsListView.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                ));
                view.clearAnimation();
            }
            // Undoes the GONE set when a collapse animation ended, since views are recycled.
            view.setVisibility(View.VISIBLE);
            return view;
        }
    }
}
