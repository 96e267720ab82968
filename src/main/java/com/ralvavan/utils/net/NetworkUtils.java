/*
 * Asks ConnectivityManager for every network it knows and collects the kinds of the connected ones
 * into an EnumSet.
 */
package com.ralvavan.utils.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.EnumSet;

/**
 * Network helpers.
 */
public class NetworkUtils {

	/**
	 * @return the kinds of the networks that are connected now
	 */
	public static EnumSet<ConnectionType> getAvailableConnection(Context context) {
		// An empty result means no network of any of the four mapped kinds is connected.
		EnumSet<ConnectionType> result = EnumSet.noneOf(ConnectionType.class);
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		for (NetworkInfo info : cm.getAllNetworkInfo()) {
			// Null entries and networks that are not connected are skipped.
			if (info == null || !info.isConnected()) {
				continue;
			}
			// Other network types fall through unrecorded. Two networks of one kind count once
			// because the result is a set.
			switch (info.getType()) {
			case ConnectivityManager.TYPE_MOBILE:
				result.add(ConnectionType.MOBILE);
				break;
			case ConnectivityManager.TYPE_WIFI:
				result.add(ConnectionType.WIFI);
				break;
			case ConnectivityManager.TYPE_WIMAX:
				result.add(ConnectionType.WIMAX);
				break;
			case ConnectivityManager.TYPE_ETHERNET:
				result.add(ConnectionType.ETHERNET);
				break;
			}
		}
		return result;
	}
}
