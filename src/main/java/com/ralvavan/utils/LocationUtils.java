/*
 * Checks and queries the network location provider through the system LocationManager.
 * getCurrentLocationWithNetwork answers its listener either at once with the cached fix, or later
 * on the main looper with one fresh update.
 */
package com.ralvavan.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

/**
 * Location through the network provider.
 */
public class LocationUtils {

	public interface GetCurrentLocationListener {
		void onGetCurrentLocation(Location location);

		void onGetCurrentLocationFailed();
	}

	public static boolean isNetworkLocationAccessible(Context context) {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		// Any exception from the query counts as not accessible, as does a missing manager.
		try {
			return lm != null && lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Answers with the last known network location, or else with the next one the provider gives.
	 */
	@SuppressWarnings("MissingPermission")
	public static void getCurrentLocationWithNetwork(Context context, final GetCurrentLocationListener listener) {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		try {
			// A cached fix, however old, goes to the listener at once on the caller's thread.
			Location last = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			if (last != null) {
				listener.onGetCurrentLocation(last);
				return;
			}
			// The update is delivered on the main looper, so the listener runs on the UI thread
			// whatever thread called this.
			lm.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, new LocationListener() {
				@Override
				public void onLocationChanged(Location location) {
					listener.onGetCurrentLocation(location);
				}

				@Override
				public void onStatusChanged(String provider, int status, Bundle extras) {
				}

				@Override
				public void onProviderEnabled(String provider) {
				}

				// Disabling the provider while waiting reports failure; status changes and
				// enabling are ignored.
				@Override
				public void onProviderDisabled(String provider) {
					listener.onGetCurrentLocationFailed();
				}
			}, Looper.getMainLooper());
		} catch (Exception e) {
			// Any exception, including a null manager or a missing permission, reports failure
			// through the listener.
			listener.onGetCurrentLocationFailed();
		}
	}
}
