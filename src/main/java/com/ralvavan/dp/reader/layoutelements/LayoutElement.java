package com.ralvavan.dp.reader.layoutelements;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.LayoutElementDescription;

/**
 * A view of a page drawn from its description. The page's container drives its life through the on* hooks
 * (preload, load, start, pause, unload, destroy). Its bounds are in the container's pixels.
 */
public abstract class LayoutElement<T extends LayoutElementDescription> extends FrameLayout {

    protected T _layoutElementDescription;
    private final Constants.Rect _bounds = new Constants.Rect(0, 0, 0, 0);
    private boolean _blockGesture;

    public LayoutElement(Context context) {
        super(context);
    }

    public T getLayoutElementDescription() {
        return _layoutElementDescription;
    }

    @SuppressWarnings("unchecked")
    void setLayoutElementDescription(LayoutElementDescription description) {
        _layoutElementDescription = (T) description;
    }

    /**
     * Loads and starts an element shown outside a page (full screen).
     */
    public void loadManually() {
        onPreload();
        onLoad();
        onStart();
    }

    public void onActivityPause() {
        onPause();
    }

    public void onActivityResume() {
        onStart();
    }

    public void onPreload() {
    }

    public void onLoad() {
    }

    public void onStart() {
    }

    public void onPause() {
    }

    public void onUnload() {
    }

    public void onDestroy() {
    }

    public Constants.Rect getBounds() {
        return _bounds;
    }

    /**
     * Sizes the view and, unless its parent places it by gravity, moves it to the bounds' origin.
     */
    public void setBounds(Constants.Rect bounds) {
        _bounds.set(bounds);
        ViewGroup.LayoutParams params = getLayoutParams();
        FrameLayout.LayoutParams lp = params instanceof FrameLayout.LayoutParams ? (FrameLayout.LayoutParams) params
                : new FrameLayout.LayoutParams(0, 0);
        lp.width = (int) Math.round(bounds.size.width);
        lp.height = (int) Math.round(bounds.size.height);
        if (lp.gravity == FrameLayout.LayoutParams.UNSPECIFIED_GRAVITY) {
            lp.leftMargin = (int) Math.round(bounds.origin.x);
            lp.topMargin = (int) Math.round(bounds.origin.y);
        }
        setLayoutParams(lp);
    }

    public void setBlockGesture(boolean blockGesture) {
        _blockGesture = blockGesture;
    }

    public boolean isBlockGesture() {
        return _blockGesture;
    }

    /**
     * @return the listener an event well hands touches to, null when the element takes none
     */
    public LayoutElementEventWellListener<? extends LayoutElement<?>> getEventWellListener() {
        return null;
    }
}
