package com.ralvavan.utils.widgets.treelistview;

import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Flattens a tree of ITreeAdapter into the rows of a list. Each expanded item gets a Node that
 * holds its child adapter; collapsing drops the Node, and with it the expansions below it.
 */
public class TreeGlueAdapter extends BaseAdapter {

    /**
     * One level of the tree. _left and _right are the inclusive list positions of its visible
     * rows, the rows of its expanded descendants included.
     */
    public static class Node {
        public int _left;
        public int _right;
        protected ITreeAdapter _adapter;
        protected SparseArray<Node> _expanded = new SparseArray<Node>();

        protected Node(ITreeAdapter adapter) {
            _adapter = adapter;
        }
    }

    protected Node _root;
    // for each list position: its node and its position in that node's adapter
    protected List<Node> _rowNodes = new ArrayList<Node>();
    protected List<Integer> _rowPositions = new ArrayList<Integer>();

    public TreeGlueAdapter(ITreeAdapter adapter) {
        _root = new Node(adapter);
        index(_root, 0);
    }

    private int index(Node node, int position) {
        node._left = position;
        for (int i = 0; i < node._adapter.getCount(); i++) {
            _rowNodes.add(node);
            _rowPositions.add(i);
            position++;
            Node child = node._expanded.get(i);
            if (child != null) {
                position = index(child, position);
            }
        }
        node._right = position - 1;
        return position;
    }

    @Override
    public void notifyDataSetChanged() {
        _rowNodes.clear();
        _rowPositions.clear();
        index(_root, 0);
        super.notifyDataSetChanged();
    }

    public Node getNodeForPosition(int position) {
        return _rowNodes.get(position);
    }

    /**
     * The position in node's adapter of the row at the list position, or -1 when the row is not
     * one of node's own.
     */
    public int getPositionInNode(Node node, int position) {
        return _rowNodes.get(position) == node ? _rowPositions.get(position) : -1;
    }

    /**
     * The node of the children shown under the row at position, or null when it is collapsed.
     */
    public Node getChildrenNode(int position) {
        return _rowNodes.get(position)._expanded.get(_rowPositions.get(position));
    }

    public boolean isExpanded(int position) {
        return getChildrenNode(position) != null;
    }

    public boolean hasChildren(int position) {
        ITreeAdapter children = _rowNodes.get(position)._adapter.getChildAdapter(_rowPositions.get(position));
        return children != null && children.getCount() > 0;
    }

    /**
     * Shows or hides the children of the row at position; a row without children stays as it is.
     */
    public void setExpanded(int position, boolean expanded) {
        Node node = _rowNodes.get(position);
        int adapterPosition = _rowPositions.get(position);
        if (!expanded) {
            node._expanded.remove(adapterPosition);
        } else if (!isExpanded(position) && hasChildren(position)) {
            node._expanded.put(adapterPosition, new Node(node._adapter.getChildAdapter(adapterPosition)));
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return _rowNodes.size();
    }

    @Override
    public Object getItem(int position) {
        return _rowNodes.get(position)._adapter.getItem(_rowPositions.get(position));
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return _rowNodes.get(position)._adapter.getView(position, _rowPositions.get(position), convertView, parent);
    }
}
