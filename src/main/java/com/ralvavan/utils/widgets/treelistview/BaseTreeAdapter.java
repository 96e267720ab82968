package com.ralvavan.utils.widgets.treelistview;

import android.content.Context;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import com.ralvavan.utils.Pixels;

import java.util.List;

/**
 * Base implementation of ITreeAdapter which delegates getView() and getChildAdapter() to
 * abstract functions, indenting each view according to its depth and lazily creating child adapters.
 * <p>
 * Extend using the "abstract" functions.
 *
 * @param <T> type of the bound items
 */
public abstract class BaseTreeAdapter<T> implements ITreeAdapter {

    /**
     * Indent per depth level, added to the parent's offset when a child adapter is created.
     */
    public static final int DEPTH_OFFSET_DIPS = 15;

    protected Context _context;
    protected List<T> _boundItems;

    protected int _offsetX;
    /**
     * Child adapters are cached by position; entries are never removed here.
     */
    protected SparseArray<BaseTreeAdapter<T>> _lazyChildAdapters = new SparseArray<BaseTreeAdapter<T>>();


    public BaseTreeAdapter(Context ctx, List<T> children, int offsetX) {
        _context = ctx;
        _boundItems = children;
        _offsetX = offsetX;
    }

    public BaseTreeAdapter(Context ctx, List<T> children) {
        this(ctx, children, 0);
    }

    @Override
    public ITreeAdapter getChildAdapter(int position) {

        // we lazy instantiate and re-use child adapters, to allow recycling of views
        if (_lazyChildAdapters.indexOfKey(position) < 0) {
            // Reusing one child adapter per position lets its views be recycled. For example, if
            // 15 dips come to 30 px, depth-1 rows get 30 px of left padding and depth-2 rows get
            // 60 px.
            _lazyChildAdapters.put(position, abstractGetChildAdapter(position, _offsetX + Pixels.convertDipsToPixels(_context, DEPTH_OFFSET_DIPS)));
        }
        return _lazyChildAdapters.get(position);
    }

    /**
     * Delegating implementation
     */
    @Override
    public View getView(int absolutePosition, int adapterPosition, View view, ViewGroup viewGroup) {
        // indent the view according to its depth
        View result = abstractGetView(absolutePosition, adapterPosition, view, viewGroup);
        // Only the left padding is overwritten, so any left padding set by the subclass is
        // replaced by the depth offset.
        result.setPadding(_offsetX, result.getPaddingTop(), result.getPaddingRight(), result.getPaddingBottom());
        return result;
    }

    @Override
    public int getCount() {
        return _boundItems.size();
    }

    @Override
    public Object getItem(int i) {
        return _boundItems.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    public abstract View abstractGetView(int absolutePosition, int adapterPosition, View view, ViewGroup viewGroup);
    public abstract BaseTreeAdapter<T> abstractGetChildAdapter(int position, int offsetX);
}
