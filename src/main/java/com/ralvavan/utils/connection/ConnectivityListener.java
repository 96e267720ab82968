/*
 * Fans connectivity broadcasts out to listeners kept in one static list under the class lock.
 * onReceive reads the current state through Internet.checkInternetConnection and passes it to each
 * listener.
 */
package com.ralvavan.utils.connection;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ralvavan.utils.Internet;

import java.util.ArrayList;
import java.util.List;

/**
 * Receives the connectivity broadcasts (registered in the manifest) and tells the registered listeners
 * whether a connection is active.
 */
public class ConnectivityListener extends BroadcastReceiver {

	public interface OnConnectivityChangedListener {
		void onConnectivityChanged(boolean isActive);
	}

	private static final List<OnConnectivityChangedListener> sListeners = new ArrayList<OnConnectivityChangedListener>();

	public static synchronized void addOnConnectivityChangedListener(OnConnectivityChangedListener listener) {
		// Adding a listener twice has no effect, so it is called once per broadcast.
		if (!sListeners.contains(listener)) {
			sListeners.add(listener);
		}
	}

	public static synchronized void removeOnConnectivityChangedListener(OnConnectivityChangedListener listener) {
		sListeners.remove(listener);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		boolean isActive = Internet.checkInternetConnection(context);
		List<OnConnectivityChangedListener> listeners;
		synchronized (ConnectivityListener.class) {
			// The snapshot is taken under the lock, so listeners can add or remove themselves
			// during the callback without a ConcurrentModificationException.
			listeners = new ArrayList<OnConnectivityChangedListener>(sListeners);
		}
		for (OnConnectivityChangedListener listener : listeners) {
			listener.onConnectivityChanged(isActive);
		}
	}
}
