/*
 * Runs a physics scene over a page: at the first start, once the element has a size, the other
 * elements of its page are gathered by description id and handed to LEPhysicsLightController,
 * which builds the world and moves them. onStart and onPause resume and pause the controller,
 * onSizeChanged retries a start made before layout, and onDestroy stops the tick and frees the
 * world. Scroll gestures drag the selected body and the end of the gesture drops it. Collision
 * actions go to the ReaderView found among the element's parents.
 */
package com.ralvavan.dp.reader.layoutelements.physicslight;

import android.content.Context;
import android.graphics.PointF;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.ralvavan.dp.reader.engine.ReaderView;
import com.ralvavan.dp.reader.layoutelements.LayoutElement;
import com.ralvavan.dp.reader.layoutelements.LayoutElementEventWellListener;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.actions.AveActionDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEPhysicsLightDescription;

import java.util.HashMap;
import java.util.List;

/**
 * A physics scene over a page: the other elements of the page become its bodies and its world, moved by
 * LEPhysicsLightController while the page runs; drags move the selected body; collisions run their actions.
 */
public class LEPhysicsLight extends LayoutElement<LEPhysicsLightDescription> {

    /**
     * Built once in onStart and dropped in onDestroy; each gesture and lifecycle step checks it
     * for null.
     */
    private LEPhysicsLightController _controller;
    /**
     * True between onStart and onPause, so that a layout arriving later can still build the world.
     */
    private boolean _started;

    /**
     * Scrolls drag the selected body; the end of the gesture drops it.
     */
    private final LayoutElementEventWellListener<LEPhysicsLight> _eventWellListener = new LayoutElementEventWellListener<LEPhysicsLight>() {
        // Previous point of the current drag; null before its first step.
        private Constants.Point _last;

        @Override
        public LEPhysicsLight getLayoutElement() {
            return LEPhysicsLight.this;
        }

        @Override
        public boolean onGesture(GestureType type, GestureDirection direction, Constants.Point point, float value) {
            // Returning false leaves the gesture to others when no body is selected or it is not a
            // scroll.
            if (_controller == null || !_controller.isABodySelected()
                    || (type != GestureType.ScrollHorizontal && type != GestureType.ScrollVertical)) {
                return false;
            }
            _controller.setGestureIsFinish(false);
            if (_last != null) {
                // Moves by the step from the previous point: last (100, 50) and point (90, 60)
                // give (10, -10).
                _controller.dragBody(new PointF((float) (_last.x - point.x), (float) (_last.y - point.y)));
            }
            _last = point;
            return true;
        }

        @Override
        public void onGestureEnd(GestureType type, GestureDirection direction) {
            // Cleared so the next drag does not jump from the old point.
            _last = null;
            if (_controller != null) {
                _controller.setGestureIsFinish(true);
                _controller.stopBodyIfNotDropable();
                _controller.unselectDragView();
            }
        }
    };

    public LEPhysicsLight(Context context) {
        super(context);
    }

    /**
     * Builds the world from the elements beside it on its page at the first start once they are laid
     * out, then runs it.
     */
    @Override
    public void onStart() {
        _started = true;
        // Without a width or a parent group the world is not built yet; onSizeChanged tries again.
        if (_controller == null && getWidth() > 0 && getParent() instanceof ViewGroup) {
            HashMap<String, LayoutElement<?>> elements = new HashMap<String, LayoutElement<?>>();
            ViewGroup page = (ViewGroup) getParent();
            for (int i = 0; i < page.getChildCount(); i++) {
                View child = page.getChildAt(i);
                // Children without a description are skipped; two children with the same id keep
                // only the later one.
                if (child instanceof LayoutElement && child != this && ((LayoutElement<?>) child).getLayoutElementDescription() != null) {
                    elements.put(((LayoutElement<?>) child).getLayoutElementDescription().getId(), (LayoutElement<?>) child);
                }
            }
            _controller = new LEPhysicsLightController(_layoutElementDescription, elements, this);
            _controller.createWorld();
            _controller.setPageIsStarted(true);
        }
        if (_controller != null) {
            _controller.setPaused(false);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Covers a start made before the element was laid out.
        if (_started && _controller == null) {
            onStart();
        }
    }

    @Override
    public void onPause() {
        _started = false;
        if (_controller != null) {
            _controller.setPaused(true);
        }
    }

    @Override
    public void onDestroy() {
        if (_controller != null) {
            // The tick stops before the world it steps is destroyed.
            _controller.destroyTick();
            _controller.destroyWorld();
            _controller = null;
        }
    }

    @Override
    public LayoutElementEventWellListener<LEPhysicsLight> getEventWellListener() {
        return _eventWellListener;
    }

    /**
     * Runs the actions of a collision through the reader that shows this page.
     */
    public void performOnAveActions(List<AveActionDescription> actions) {
        ViewParent parent = getParent();
        // Walks up to the nearest ReaderView; with none above, the actions are dropped.
        while (parent != null && !(parent instanceof ReaderView)) {
            parent = parent.getParent();
        }
        if (parent != null) {
            for (AveActionDescription action : actions) {
                ((ReaderView) parent).getAveActionController().onAveActionHappened(this, action);
            }
        }
    }
}
