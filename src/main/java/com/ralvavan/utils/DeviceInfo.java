/*
 * Gathers screen size, display language, SDK level, device type, hardware ID, model and
 * manufacturer into one map when the single instance is built. toDictionary then refreshes the
 * connection entry before returning that same map.
 */
package com.ralvavan.utils;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.ralvavan.utils.net.ConnectionType;
import com.ralvavan.utils.net.NetworkUtils;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Locale;

public class DeviceInfo {

	private static DeviceInfo _deviceInfo;
	private Context _context;
	private int _displayWidth;
	private int _displayHeight;
	private String _screenSize;
	HashMap<String, Object> _deviceInfoDictionary;

	/**
	 * DeviceInfo is a singleton, get instance with getInstance
	 * 
	 * @return
	 */
	public static DeviceInfo getInstance(Context context) {
		// The first caller's Context is kept for the life of the instance, and later calls ignore
		// their argument.
		if (_deviceInfo == null) {
			_deviceInfo = new DeviceInfo(context);
		}
		return _deviceInfo;
	}

	private DeviceInfo(Context context) {

		_context = context;

		WindowManager wm = (WindowManager) _context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		_displayHeight = metrics.heightPixels;
		_displayWidth = metrics.widthPixels;
		// For example, a width of 1080 and a height of 1920 give "1080x1920".
		_screenSize = _displayWidth + "x" + _displayHeight;
		_deviceInfoDictionary = new HashMap<String, Object>();
		_deviceInfoDictionary.put("screenSize", _screenSize);
		_deviceInfoDictionary.put("lng", Locale.getDefault().getDisplayLanguage());
		_deviceInfoDictionary.put("os", Build.VERSION.SDK_INT);
		DeviceUtils.DeviceType type = DeviceUtils.getDeviceType(_context);
		_deviceInfoDictionary.put("deviceType", type.toString());
		_deviceInfoDictionary.put("idclient", DeviceUtils.getHardwareDeviceID(_context));
		_deviceInfoDictionary.put("mdl", Build.DEVICE);
		_deviceInfoDictionary.put("manufact", Build.MANUFACTURER);
	}

	private void computeAvailableConnection() {
		EnumSet<ConnectionType> connections = NetworkUtils.getAvailableConnection(_context);
		String connectionType = "";
		for (ConnectionType type : connections) {
			// Each listed type adds its label plus ";", and a type not named here adds nothing.
			// For example, MOBILE and WIFI give "gsm;wifi;".
			switch (type) {
			case MOBILE: {
				connectionType += "gsm;";
				break;
			}
			case WIFI: {
				connectionType += "wifi;";
				break;
			}
			case WIMAX: {
				connectionType += "wimax;";
				break;
			}
			case ETHERNET: {
				connectionType += "ethernet;";
				break;
			}
			}

		}

		// An empty string means no listed type matched, so it is reported as "offline". Otherwise
		// the trailing semicolon is cut, giving "gsm;wifi".
		if (connectionType.equals("")) {
			connectionType = "offline";
		} else {
			connectionType = connectionType.substring(0, connectionType.length() - 1);
		}

		_deviceInfoDictionary.put("cn", connectionType);
		
	}

	/**
	 * Returns the live map rather than a copy, so each call overwrites "cn", and callers' edits
	 * persist.
	 */
	public HashMap<String, Object> toDictionary() {
		computeAvailableConnection();
		return _deviceInfoDictionary;
	}

}
