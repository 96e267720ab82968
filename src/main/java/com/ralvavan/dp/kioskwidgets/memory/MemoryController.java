/*
 * Keeps one shared list of memory update listeners for the process: the first getInstance call
 * creates the controller, and later calls return that same one whatever context they pass.
 */
package com.ralvavan.dp.kioskwidgets.memory;

import android.content.Context;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Registry of the listeners to memory updates of the issues.
 */
public class MemoryController
{
	private static MemoryController _instance;

	/**
	 * Copy-on-write, so walking the list never sees a concurrent add or remove; addIfAbsent keeps
	 * a listener from being registered twice.
	 */
	private final CopyOnWriteArrayList<MemoryUpdateListener> _listeners = new CopyOnWriteArrayList<MemoryUpdateListener>();

	public static MemoryController getInstance(Context context)
	{
		if (_instance == null)
			_instance = new MemoryController();
		return _instance;
	}

	public void addMemoryUpdateListener(MemoryUpdateListener listener)
	{
		_listeners.addIfAbsent(listener);
	}

	public void removeMemoryUpdateListener(MemoryUpdateListener listener)
	{
		_listeners.remove(listener);
	}
}
