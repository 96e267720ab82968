package com.ralvavan.utils.observer;

/**
 * Observer of an AFIObservable, told its new state.
 */
public interface AFIObserver<T> {
	void updateModel(T model);
}
