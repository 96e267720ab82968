package com.ralvavan.utils.widgets.treelistview;

import android.view.View;
import android.view.ViewGroup;

/**
 * One level of a tree shown by TreeListView. Positions are local to this adapter; absolutePosition
 * is the row's position in the whole list.
 */
public interface ITreeAdapter {

    /**
     * The adapter of the children of the item at adapterPosition; null or empty when it has none.
     */
    ITreeAdapter getChildAdapter(int adapterPosition);

    View getView(int absolutePosition, int adapterPosition, View convertView, ViewGroup parent);

    int getCount();

    Object getItem(int adapterPosition);

    long getItemId(int adapterPosition);
}
