package com.ralvavan.utils.adapter;

/**
 * An item view that AFGenAdapter binds to one model.
 */
public interface AFIGenItem<T> {
	void updateModel(T model);
}
