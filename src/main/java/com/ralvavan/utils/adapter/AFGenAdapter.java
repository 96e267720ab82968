/*
 * Backs a list view with a list of models and builds each row by reflection. getView reuses a
 * recycled view of the item class, tells AFItemOptimized rows their place in the list, and then
 * binds the model.
 */
package com.ralvavan.utils.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * Adapter over a list of models whose rows are views of itemClass, built through its (Context) constructor,
 * that implement AFIGenItem.
 */
public class AFGenAdapter<T> extends BaseAdapter {

	protected Context _context;
	protected List<T> _items;
	protected Class<?> _itemClass;

	public AFGenAdapter(Context context, List<T> items, Class<?> itemClass) {
		_context = context;
		_items = items;
		_itemClass = itemClass;
	}

	@Override
	public int getCount() {
		// A null list counts as empty.
		return _items == null ? 0 : _items.size();
	}

	@Override
	public T getItem(int position) {
		return _items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	@SuppressWarnings("unchecked")
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		// A null or foreign recycled view fails isInstance, so a new one is built; a class without
		// a public (Context) constructor throws IllegalStateException.
		if (!_itemClass.isInstance(view)) {
			try {
				view = (View) _itemClass.getConstructor(Context.class).newInstance(_context);
			} catch (Exception e) {
				throw new IllegalStateException("cannot create item view " + _itemClass, e);
			}
		}
		if (view instanceof AFItemOptimized) {
			// E.g. three items: positions 0, 1 and 2 become First, Middle and Last; a single item
			// is Alone.
			int last = getCount() - 1;
			((AFItemOptimized<?>) view).setItemTypePosition(last == 0 ? AFItemOptimized.ItemPosition.Alone
					: position == 0 ? AFItemOptimized.ItemPosition.First
					: position == last ? AFItemOptimized.ItemPosition.Last : AFItemOptimized.ItemPosition.Middle);
		}
		((AFIGenItem<T>) view).updateModel(getItem(position));
		return view;
	}
}
