package com.ralvavan.dp.connection.exception;

/**
 * Thrown when the ConnectionHelper is used before its initialization succeeded.
 */
public class ConnectionHelperNotInitializedException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ConnectionHelperNotInitializedException(String message) {
        super(message);
    }
}
