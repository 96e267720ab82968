package com.ralvavan.utils.widgets.treelistview;

import android.content.Context;
import android.view.View;
import android.widget.ListView;

/**
 * A ListView showing a tree: a click on a row with children expands or collapses it, then reaches
 * the OnItemClickListener as usual.
 */
public class TreeListView extends ListView {

    protected ITreeAdapter _treeAdapter;
    protected TreeGlueAdapter _glueAdapter;

    public TreeListView(Context context) {
        super(context);
    }

    public void setTreeAdapter(ITreeAdapter adapter) {
        _treeAdapter = adapter;
        _glueAdapter = adapter != null ? new TreeGlueAdapter(adapter) : null;
        setAdapter(_glueAdapter);
    }

    @Override
    public boolean performItemClick(View view, int position, long id) {
        if (_glueAdapter != null && getAdapter() == _glueAdapter) {
            if (_glueAdapter.isExpanded(position)) {
                dispatchGroupCollapsed(position);
            } else if (_glueAdapter.hasChildren(position)) {
                dispatchGroupExpanded(position);
            }
        }
        return super.performItemClick(view, position, id);
    }

    /**
     * Shows the children of the row at position.
     */
    protected void dispatchGroupExpanded(int position) {
        _glueAdapter.setExpanded(position, true);
    }

    /**
     * Hides the children of the row at position.
     */
    protected void dispatchGroupCollapsed(int position) {
        _glueAdapter.setExpanded(position, false);
    }
}
