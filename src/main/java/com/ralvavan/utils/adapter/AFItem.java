/*
 * Gives AFGenAdapter rows the (Context) constructor that its reflection needs; subclasses supply
 * updateModel.
 */
package com.ralvavan.utils.adapter;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * Base item view of AFGenAdapter.
 */
public abstract class AFItem<T> extends LinearLayout implements AFIGenItem<T> {

	public AFItem(Context context) {
		super(context);
	}
}
