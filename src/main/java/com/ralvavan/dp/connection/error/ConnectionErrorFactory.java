package com.ralvavan.dp.connection.error;

import android.content.Context;

import com.ralvavan.dp.connection.error.ConnectionError.ConnectionErrorType;

/**
 * Creates the {@link ConnectionError}s. Each call gives a new error, as callers add their own message to it.
 */
public class ConnectionErrorFactory {

    private static ConnectionErrorFactory sInstance = null;

    private ConnectionErrorFactory() {
    }

    public static synchronized ConnectionErrorFactory getInstance(Context c) {
        if (sInstance == null) {
            sInstance = new ConnectionErrorFactory();
        }
        return sInstance;
    }

    public ConnectionError getError(ConnectionErrorType type) {
        return new ConnectionError(type);
    }
}
