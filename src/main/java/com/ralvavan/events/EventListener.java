package com.ralvavan.events;

/**
 * Told of an event of source, with a message.
 */
public interface EventListener<T> {
	void onNotify(Object source, T message);
}
