package com.ralvavan.events;

/**
 * A DispatchEvent that hands two arguments to each listener.
 */
public abstract class DispatchEvent2<T, A, B> {

	private final Class<T> _listenerClass;

	public DispatchEvent2(Class<T> listenerClass) {
		_listenerClass = listenerClass;
	}

	public Class<T> getListenerClass() {
		return _listenerClass;
	}

	public abstract void dispatch(T listener, A a, B b);
}
