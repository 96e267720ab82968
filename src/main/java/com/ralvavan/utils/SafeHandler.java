package com.ralvavan.utils;

import android.os.Handler;
import android.os.Looper;

/**
 * A handler bound to the main looper, whatever thread creates it.
 */
public class SafeHandler extends Handler {

	private static SafeHandler sInstance;

	private SafeHandler() {
		super(Looper.getMainLooper());
	}

	public static synchronized SafeHandler getInstance() {
		if (sInstance == null) {
			sInstance = new SafeHandler();
		}
		return sInstance;
	}

	public Handler createHandler() {
		return new Handler(Looper.getMainLooper());
	}
}
