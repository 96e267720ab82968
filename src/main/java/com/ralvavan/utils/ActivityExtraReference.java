/*
 * Keeps one lazily created, shared map from class to object. putExtra and getExtra use it under
 * the instance lock, and putExtras stores its varargs as one array that getExtras casts back.
 */
package com.ralvavan.utils;

import java.util.HashMap;

/**
 * Hands live objects to an activity in the same process, keyed by the activity's class.
 */
public class ActivityExtraReference {

	private static ActivityExtraReference sInstance;

	private final HashMap<Class<?>, Object> _extras = new HashMap<Class<?>, Object>();

	public static synchronized ActivityExtraReference getInstance() {
		if (sInstance == null) {
			sInstance = new ActivityExtraReference();
		}
		return sInstance;
	}

	public synchronized void putExtra(Class<?> key, Object value) {
		// A later put for the same class replaces the earlier value.
		_extras.put(key, value);
	}

	public synchronized Object getExtra(Class<?> key) {
		return _extras.get(key);
	}

	public void putExtras(Class<?> key, Object... values) {
		putExtra(key, values);
	}

	public Object[] getExtras(Class<?> key) {
		return (Object[]) getExtra(key);
	}
}
