/*
 * Pairs an error type, which has a numeric server status and a fixed English message, with an
 * optional extra message. A server status maps to a type through getConnectionErrorType, and
 * getMessage joins the type's message with the extra text for display. The constructor is
 * package-private, so errors are created in this package, by ConnectionErrorFactory.
 */
package com.ralvavan.dp.connection.error;

import android.text.TextUtils;

/**
 * An error of the connection library: its type, a message to show, and the additional message given by the server or the caller.
 */
public class ConnectionError {

    /**
     * Error types. The code of each type is the status sent by the server.
     */
    public enum ConnectionErrorType {
        /**
         * Codes run from 0 to 33 without gaps, one per type.
         */
        NoError(0, "No error."),
        UserCancelNoError(1, "The operation was cancelled."),
        NoIssuesError(2, "No issue is available."),
        NoConnectionError(3, "No internet connection is available."),
        ActionFailedError(4, "The action failed."),
        BadParameterError(5, "The request has bad parameters."),
        SubscriptionAlreadyBoughtError(6, "This subscription is already bought."),
        TimeOutError(7, "The server did not answer in time."),
        SessionExistError(8, "A session is already open."),
        NoTransactionsToRestore(9, "There are no purchases to restore."),
        NoTitlesError(10, "No title is available."),
        MalformedDataError(11, "The data is malformed."),
        IssueAlreadyBoughtError(12, "This issue is already bought."),
        DemoEnable(13, "This application runs in demo mode."),
        UserNotFoundError(14, "The user account was not found."),
        ServerError(15, "The server could not process the request."),
        PushServiceError(16, "The push service failed."),
        NoSessionError(17, "No session is open."),
        InAppProductSkuError(18, "This product is not available in the store."),
        ConsumableAlreadyBoughtError(19, "This product is already bought."),
        ConnectionCouldNotBeEstablishedError(20, "The connection could not be established."),
        BadMarketPlaceError(21, "This market place is not supported."),
        BadLoginError(22, "Wrong login or password."),
        BadApplicationError(23, "This application is not allowed by the server."),
        PushServiceUpdateRequired(24, "The push service must be updated."),
        PushServiceMissing(25, "The push service is missing."),
        PushServiceInvalid(26, "The push service is invalid."),
        PushServiceDisabled(27, "The push notifications are disabled."),
        NoServerConnectionError(28, "The server can not be reached."),
        MissingInitializationError(29, "The connection library is not initialized."),
        LocationUnavailable(30, "The location is unavailable."),
        InvalidPasswordError(31, "The password is invalid."),
        InvalidLoginError(32, "The login is invalid."),
        DecodedResponseError(33, "The answer of the server could not be decoded.");

        private int _connectionError;
        private String _message;

        ConnectionErrorType(int connectionError, String message) {
            _connectionError = connectionError;
            _message = message;
        }

        public int getConnectionError() {
            return _connectionError;
        }

        /**
         * @return the type of a status sent by the server, ServerError when the status is unknown.
         */
        public static ConnectionErrorType getConnectionErrorType(int connectionError) {
            // Linear search over the types. An unknown status such as 99 falls back to ServerError
            // instead of failing.
            for (ConnectionErrorType type : values()) {
                if (type._connectionError == connectionError) {
                    return type;
                }
            }
            return ServerError;
        }
    }

    private ConnectionErrorType _type;
    private String _aditionalMessage;

    /**
     * Package-private, so code outside this package gets errors through ConnectionErrorFactory.
     */
    ConnectionError(ConnectionErrorType type) {
        _type = type;
    }

    public ConnectionErrorType getType() {
        return _type;
    }

    /**
     * Can be set or replaced at any time; null or empty means no extra text.
     */
    public void setAditionalMessage(String aditionalMessage) {
        _aditionalMessage = aditionalMessage;
    }

    /**
     * @return the message of the type, followed by the additional message when there is one.
     */
    public String getMessage() {
        // NoError never shows an extra message, even when one was set.
        if (TextUtils.isEmpty(_aditionalMessage) || _type == ConnectionErrorType.NoError) {
            return _type._message;
        }
        // For example, BadLoginError with " try again " gives "Wrong login or password.", then a
        // line break, then "try again", with the extra text trimmed.
        return _type._message + "\n" + _aditionalMessage.trim();
    }
}
