package com.ralvavan.utils.adapter;

import android.content.Context;

/**
 * Item view that knows where it stands in its list; AFGenAdapter sets the position before binding the model.
 */
public abstract class AFItemOptimized<T> extends AFItem<T> {

	public enum ItemPosition {
		First, Middle, Last, Alone
	}

	private ItemPosition _itemTypePosition = ItemPosition.Alone;

	public AFItemOptimized(Context context) {
		super(context);
	}

	public ItemPosition getItemTypePosition() {
		return _itemTypePosition;
	}

	void setItemTypePosition(ItemPosition position) {
		_itemTypePosition = position;
	}
}
