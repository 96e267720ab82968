package com.ralvavan.utils.widgets.directionalpager;

import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

/**
 * Directional2DPager allows to nest a DirectionalPager
 * inside of another, with some functions exposed to directly setting up the inside ones.
 * The inside ones will then be vertical.
 * Data is provided through an Adapter2D and events are reported through an OnCellChange2DListener.
 */
public class Directional2DPager extends DirectionalPager implements DirectionalPager.OnCellChangeListener {

    // INTERFACES

    /**
     * Simple Adapter for a 2D DirectionalPager
     */
    public interface Adapter2D {
        /**
         * Number of columns, each shown as its own vertical DirectionalPager.
         */
        int getColumnCount();

        /**
         * Rows are counted per column, so columns may differ in length. The count is read again
         * whenever a column pager is reused for another column.
         */
        int getRowCount(int col);

        /**
         * All column pagers share one recycle bin, so convertView may have been produced for a
         * different column.
         */
        View getView(int col, int row, View convertView, ViewGroup parent);

        void notifyDataSetChanged();

        void registerDataSetObserver(DataSetObserver observer);

        void unregisterDataSetObserver(DataSetObserver observer);
    }

    /**
     * Callbacks for when a child view is centered or selected
     */
    public interface OnCellChange2DListener {
        void onCellSelected(int col, int row, View cell);

        void onCellCentered(int col, int row, View cell);
    }


    // PROPERTIES

    protected Adapter2D _adapter; // this is where we store our 2D data
    protected OnCellChange2DListener _listener2d; // a listener to notify

    /**
     * One instance serves every column. The column an event came from is found by looking up its
     * source pager in _displayedViews.
     */
    protected RowListener _sharedRowListener; // a shared row listener for all cells

    protected float _childrenCellsRatio;
    protected int _childrenCellSpacing;
    protected boolean _childrenEnableSnap;
    protected boolean _childrenEnableCentering;
    protected boolean _childrenEnableSimpleSwipe;
    protected boolean _childrenDisableOverscrollOnOrientationAxis;
    protected boolean _childrenDisableOverscrollOnOtherAxis;
    protected boolean _childrenEnableScrollbars;

    public Directional2DPager(Context context) {
        super(context);

        // create a shared listener for all rows
        _sharedRowListener = new RowListener();

        // default values
        // default implementation's rows are snapped and centered with no spacing
        _childrenCellsRatio = 1f;
        _childrenCellSpacing = 0;
        _childrenEnableSnap = true;
        // Centering follows the snap default, so changing the snap default also changes the
        // centering default.
        _childrenEnableCentering = _childrenEnableSnap;
        _childrenEnableSimpleSwipe = false;
        _childrenDisableOverscrollOnOrientationAxis = false;
        _childrenDisableOverscrollOnOtherAxis = true;
        _childrenEnableScrollbars = true;
    }

    /**
     * Pushes the saved child settings onto a column pager and forces it vertical. It is only
     * called when a column pager is first created; later changes reach existing pagers through the
     * setChildren and enableChildren setters.
     */
    public void applyConfigurationToChild(DirectionalPager column) {
        column.setOrientation(Orientation.VERTICAL, _childrenEnableScrollbars);
        column.setCellRatio(_childrenCellsRatio);
        column.setCellSpacing(_childrenCellSpacing);
        column.enableCentering(_childrenEnableCentering);
        column.enableSnap(_childrenEnableSnap);
        column.enableSimpleSwipe(_childrenEnableSimpleSwipe);
        // The overscroll settings are stored as "disable" flags and negated here. The defaults
        // give overscroll along the rows and none across them.
        column.enableOverscroll(!_childrenDisableOverscrollOnOrientationAxis, !_childrenDisableOverscrollOnOtherAxis);
    }

    /**
     * 1D adapters are not supported on a 2D pager, use setAdapter(Adapter2D) instead.
     * Although still accessible for practical reasons (see base class), this function will throw UnsupportedOperationException if called
     *
     * @throws UnsupportedOperationException
     */
    @Override
    public void setAdapter(ListAdapter adapter) {
        throw new UnsupportedOperationException("Can't set a 1D adapter on a 2D pager");
    }

    /**
     * Set up a 2D adapter. Each column is displayed by a DirectionalPager whose content
     * is managed by a RowAdapter configured for that column.
     *
     * @see DirectionalPager#setAdapter(android.widget.ListAdapter)
     */
    public void setAdapter(Adapter2D adapter) {
        // detach myself from the current adapter
        if (_adapter != null) {
            // Detach before swapping, so the old adapter stops notifying this pager.
            _adapter.unregisterDataSetObserver(_observer);
            // Displayed columns go to the recycle bin before their views are removed, so they can
            // be reused for the new data.
            recycleDisplayedCells();
            removeAllViewsInLayout();
            // Emptied so that no column index still maps to a pager built for the old data.
            _displayedViews.clear();
        }

        // attach myself to the new adapter
        _adapter = adapter;
        if (_adapter != null)
            _adapter.registerDataSetObserver(_observer);

        // super
        super.setAdapter(new ColumnAdapter(getContext()));
    }

    /**
     * 1D listeners are not supported on a 2D pager, use setOnCellChange2DListener instead.
     * Although still accessible for practical reasons (see base class), this function will throw UnsupportedOperationException if called
     *
     * @throws UnsupportedOperationException
     */
    @Override
    public void setOnCellChangeListener(OnCellChangeListener listener) {
        throw new UnsupportedOperationException("Can't set a 1D listener on a 2D pager");
    }

    /**
     * @see Directional2DPager#setOnCellChangeListener(com.ralvavan.utils.widgets.directionalpager.DirectionalPager.OnCellChangeListener)
     */
    public void setOnCellChange2DListener(OnCellChange2DListener listener) {
        _listener2d = listener;
        // The outer pager reports column-level events to ColumnListener. The overridden 1D setter
        // throws, so the base setter is reached through super. Row-level events arrive separately
        // through _sharedRowListener.
        super.setOnCellChangeListener(new ColumnListener());
    }

    @Override
    public void onCellCentered(int position, View cell, DirectionalPager source) {
        // Only events from the column at _currentCell are forwarded, with _currentCell as the
        // column index. Events from other displayed columns are dropped.
        if (_listener2d != null && source == _displayedViews.get(_currentCell))
            _listener2d.onCellCentered(_currentCell, position, cell);
    }

    @Override
    public void onCellSelected(int position, View cell, DirectionalPager source) {
        // Same filtering as onCellCentered.
        if (_listener2d != null && source == _displayedViews.get(_currentCell))
            _listener2d.onCellSelected(_currentCell, position, cell);
    }

    /**
     * Set the factor by which to multiply the size of cells on the column axis (page/item size)
     */
    public void setChildrenCellRatio(float ratio) {
        // save for new pagers
        _childrenCellsRatio = ratio;

        // apply to current pagers
        for (int i = 0; i < _displayedViews.size(); ++i)
            ((DirectionalPager) _displayedViews.valueAt(i)).setCellRatio(ratio);

        // apply to recycled pagers
        for (View recycled : _recycleBin._recyclable)
            ((DirectionalPager) recycled).setCellRatio(ratio);
    }

    /**
     * @return the current cell ratio used
     */
    public float getChildrenCellRatio() {
        return _childrenCellsRatio;
    }

    /**
     * Set a spacing in pixels to be used between each cells of children
     */
    public void setChildrenCellSpacing(int pixels) {
        // save for new pagers
        _childrenCellSpacing = pixels;

        // apply to current pagers
        for (int i = 0; i < _displayedViews.size(); ++i)
            ((DirectionalPager) _displayedViews.valueAt(i)).setCellSpacing(pixels);

        // apply to recyclable pagers
        for (View recycled : _recycleBin._recyclable)
            ((DirectionalPager) recycled).setCellSpacing(pixels);
    }

    /**
     * Enable/disable snapping of children
     */
    public void enableChildrenSnap(boolean enable) {
        // save for new pagers
        _childrenEnableSnap = enable;

        // apply to current pagers
        for (int i = 0; i < _displayedViews.size(); ++i)
            ((DirectionalPager) _displayedViews.valueAt(i)).enableSnap(enable);

        // apply to recycled pagers
        for (View recycled : _recycleBin._recyclable)
            ((DirectionalPager) recycled).enableSnap(enable);
    }

    /**
     * Enable/disable centering
     */
    public void enableChildrenCentering(boolean enable) {
        // save for new pagers
        _childrenEnableCentering = enable;

        // apply to current pagers
        for (int i = 0; i < _displayedViews.size(); ++i)
            ((DirectionalPager) _displayedViews.valueAt(i)).enableCentering(enable);

        // apply to recycled ones
        for (View recycled : _recycleBin._recyclable)
            ((DirectionalPager) recycled).enableCentering(enable);
    }

    /**
     * Enable overscroll
     */
    public void enableChildrenOverscroll(boolean enableForOrientationAxis, boolean enableForOtherAxis) {
        // saves for new pagers
        _childrenDisableOverscrollOnOrientationAxis = !enableForOrientationAxis;
        _childrenDisableOverscrollOnOtherAxis = !enableForOtherAxis;

        // apply to current pagers
        for (int i = 0; i < _displayedViews.size(); ++i)
            ((DirectionalPager) _displayedViews.valueAt(i)).enableOverscroll(enableForOrientationAxis, enableForOtherAxis);

        // apply to recycled ones
        for (View recycled : _recycleBin._recyclable)
            ((DirectionalPager) recycled).enableOverscroll(enableForOrientationAxis, enableForOtherAxis);
    }

    /**
     * Enable/disable simple swipe on the column DirectionalPagers
     */
    public void enableChildrenSimpleSwipe(boolean enable) {
        // save for new pagers
        _childrenEnableSimpleSwipe = enable;

        // apply to current pagers
        for (int i = 0; i < _displayedViews.size(); ++i)
            ((DirectionalPager) _displayedViews.valueAt(i)).enableSimpleSwipe(enable);

        // apply to recycled ones
        for (View recycled : _recycleBin._recyclable)
            ((DirectionalPager) recycled).enableSimpleSwipe(enable);
    }

    /**
     * Enable/disable the display of scrollbars around all children
     */
    public void enableChildrenScrollbars(boolean enable) {
        // save for if new pagers are created
        _childrenEnableScrollbars = enable;

        // apply to current pagers
        for (int i = 0; i < _displayedViews.size(); ++i) {
            // The child has no separate scrollbar setter, so its orientation is reapplied
            // unchanged together with the new scrollbar flag.
            DirectionalPager child = (DirectionalPager) _displayedViews.valueAt(i);
            child.setOrientation(child._orientation, enable);
        }

        // apply to recycled ones
        for (View recycled : _recycleBin._recyclable) {
            // The same reapplication is done for pagers waiting in the recycle bin, so reused
            // columns pick up the flag.
            DirectionalPager pager = ((DirectionalPager) recycled);
            pager.setOrientation(pager._orientation, enable);
        }
    }

    /**
     * Preferred method to use when setting the current position
     */
    public void scrollTo2DPosition(int article, int page) {
        // The outer pager scrolls first, so the column at article is laid out and present in
        // _displayedViews before its rows are scrolled.
        scrollToPosition(article);

        DirectionalPager pager = (DirectionalPager) _displayedViews.get(article);
        pager.scrollToPosition(page);
    }

    /**
     * Preferred method to use when scrolling to a position
     */
    public void smoothScrollTo2DPostion(final int article, final int page) {
        // The inner scroll runs from the callback because the target column may only exist once
        // the outer scroll reaches it. If the column is still not displayed, the row scroll is
        // skipped.
        smoothScrollToWithCallback(article, new Runnable() {
            @Override
            public void run() {
                // as soon as scroll can be done, we trigger the scrolling of the inner dir pager
                DirectionalPager pager = (DirectionalPager) _displayedViews.get(article);
                if (pager != null)
                    pager.smoothScrollToPosition(page);
            }
        });
    }


    // INTERNAL CLASSES

    protected class ColumnAdapter extends BaseAdapter {
        /**
         * Supplies one vertical DirectionalPager per column; its count comes straight from the 2D
         * adapter.
         */
        Context _context;
        /**
         * Every column pager is built on this one bin, so row views are recycled across columns.
         */
        RecycleBin _sharedBin;

        ColumnAdapter(Context context) {
            _context = context;

            // create a common recycle bin for all rows to use
            _sharedBin = new RecycleBin();
        }

        @Override
        public int getCount() {
            return _adapter.getColumnCount();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A non-null convertView is a column pager that this adapter created earlier.
            DirectionalPager column = (DirectionalPager) convertView;

            // spawn a new directional pager
            if (column == null) {
                // The adapter, settings and row listener are set only once per pager. A reused
                // pager keeps them, and the setters above also update recycled pagers.
                column = new DirectionalPager(_context, _sharedBin);
                column.setAdapter(new RowAdapter());
                applyConfigurationToChild(column);
                column.setOnCellChangeListener(_sharedRowListener);
            }

            // reconfigure it
            ((RowAdapter) column.getAdapter()).reconfigureForColumn(position);
            // Resets to the first row, so a reused pager does not keep the row position of the
            // column it showed before.
            column.setSelection(0);

            return column;
        }
    }

    /**
     * Row adapter of one column pager. _col is mutable so the same pager and adapter can be reused
     * for any column.
     */
    protected class RowAdapter extends BaseAdapter {
        int _col;

        RowAdapter() {
            _col = 0;
        }

        @Override
        public int getCount() {
            return _adapter.getRowCount(_col);
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return _adapter.getView(_col, position, convertView, parent);
        }

        void reconfigureForColumn(int col) {
            // Does not notify observers; ColumnAdapter.getView calls setSelection(0) right after.
            _col = col;
        }
    }

    /**
     * Receives events from the outer pager, where position is a column index; the row reported is
     * that column's _currentCell. A column not in _displayedViews produces no callback.
     */
    class ColumnListener implements OnCellChangeListener {
        @Override
        public void onCellSelected(int position, View cell, DirectionalPager parent) {
            DirectionalPager column = (DirectionalPager) _displayedViews.get(position);
            if (_listener2d != null && column != null)
                _listener2d.onCellSelected(position, column._currentCell, cell);
        }

        @Override
        public void onCellCentered(int position, View cell, DirectionalPager parent) {
            DirectionalPager column = (DirectionalPager) _displayedViews.get(position);
            if (_listener2d != null && column != null)
                _listener2d.onCellCentered(position, column._currentCell, cell);
        }
    }

    class RowListener implements OnCellChangeListener {
        RowListener() {
        }

        @Override
        public void onCellSelected(int position, View cell, DirectionalPager parent) {
            // indexOfValue is a linear search comparing with ==. A result of -1 means the source
            // pager is not currently displayed, and the event is dropped. keyAt turns the index
            // back into the column number.
            int columnPosition = _displayedViews.indexOfValue(parent);
            if (_listener2d != null && columnPosition != -1)
                _listener2d.onCellSelected(_displayedViews.keyAt(columnPosition), position, cell);
        }

        @Override
        public void onCellCentered(int position, View cell, DirectionalPager parent) {
            int columnPosition = _displayedViews.indexOfValue(parent);
            if (_listener2d != null && columnPosition != -1)
                _listener2d.onCellCentered(_displayedViews.keyAt(columnPosition), position, cell);
        }
    }

    /**
     * Provides the observer plumbing of Adapter2D through a DataSetObservable, as BaseAdapter does
     * for 1D adapters. Subclasses supply the counts and views.
     */
    public static abstract class BaseAdapter2D implements Adapter2D {
        private final DataSetObservable mDataSetObservable = new DataSetObservable();

        public BaseAdapter2D() {
        }

        public void registerDataSetObserver(DataSetObserver observer) {
            mDataSetObservable.registerObserver(observer);
        }

        public void unregisterDataSetObserver(DataSetObserver observer) {
            mDataSetObservable.unregisterObserver(observer);
        }

        public void notifyDataSetChanged() {
            mDataSetObservable.notifyChanged();
        }
    }
}
