/*
 * Keeps a list of weak references for each listener interface. perform takes a snapshot of the
 * live listeners under the lock and then calls the event on each one outside it, so a listener can
 * add or remove listeners while being dispatched without disturbing that round.
 */
package com.ralvavan.events;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Process-wide dispatcher: listeners register under a listener interface, and each event performed for
 * that interface reaches all of them, synchronously. Listeners are held weakly, so one that is not removed
 * goes with its owner.
 */
public class DispatchListenersManager {

	private static DispatchListenersManager sInstance;

	/**
	 * The key is the class passed at registration; an event reaches a listener only when its
	 * listener class is that same key.
	 */
	private final HashMap<Class<?>, List<WeakReference<Object>>> _listeners = new HashMap<Class<?>, List<WeakReference<Object>>>();

	public static synchronized DispatchListenersManager getInstance() {
		if (sInstance == null) {
			sInstance = new DispatchListenersManager();
		}
		return sInstance;
	}

	public synchronized <T> void addListener(Class<T> listenerClass, T listener) {
		List<WeakReference<Object>> list = _listeners.get(listenerClass);
		if (list == null) {
			list = new ArrayList<WeakReference<Object>>();
			_listeners.put(listenerClass, list);
		}
		// Identity check: registering the same object twice under one class keeps a single entry.
		for (WeakReference<Object> ref : list) {
			if (ref.get() == listener) {
				return;
			}
		}
		list.add(new WeakReference<Object>(listener));
	}

	public synchronized <T> void removeListener(Class<T> listenerClass, T listener) {
		List<WeakReference<Object>> list = _listeners.get(listenerClass);
		if (list != null) {
			// Every entry for that object is removed; an object never registered leaves the list
			// unchanged.
			for (Iterator<WeakReference<Object>> it = list.iterator(); it.hasNext(); ) {
				if (it.next().get() == listener) {
					it.remove();
				}
			}
		}
	}

	private synchronized <T> List<T> getListeners(Class<T> listenerClass) {
		List<T> result = new ArrayList<T>();
		List<WeakReference<Object>> list = _listeners.get(listenerClass);
		if (list != null) {
			for (Iterator<WeakReference<Object>> it = list.iterator(); it.hasNext(); ) {
				Object listener = it.next().get();
				// References whose object was collected are pruned here, during a lookup, and
				// nowhere else.
				if (listener == null) {
					it.remove();
				} else {
					result.add(listenerClass.cast(listener));
				}
			}
		}
		return result;
	}

	public <T> void perform(DispatchEvent<T> event) {
		for (T listener : getListeners(event.getListenerClass())) {
			event.dispatch(listener);
		}
	}

	public <T, A, B> void perform(DispatchEvent2<T, A, B> event, A a, B b) {
		for (T listener : getListeners(event.getListenerClass())) {
			event.dispatch(listener, a, b);
		}
	}
}
