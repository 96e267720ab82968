package com.ralvavan.utils.observer;

/**
 * A model that tells its observers when it changes.
 */
public interface AFIObservable {
	void addObserver(AFIObserver observer);

	void removeObserver(AFIObserver observer);

	void notifyObservers();
}
