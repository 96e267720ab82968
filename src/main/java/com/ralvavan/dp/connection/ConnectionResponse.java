package com.ralvavan.dp.connection;

import com.ralvavan.dp.connection.error.ConnectionError;

import java.util.HashMap;

/**
 * The result of a request: its error, the data as received and as decrypted, and the URL that was built.
 */
public class ConnectionResponse {

    private ConnectionError _connectionError;
    private HashMap<String, Object> _encryptedDataMap;
    private HashMap<String, Object> _decryptedDataMap;
    private String _urlRequest;

    public ConnectionError getConnectionError() {
        return _connectionError;
    }

    public void setConnectionError(ConnectionError connectionError) {
        _connectionError = connectionError;
    }

    /**
     * @return the decrypted data, null when the server sent none.
     */
    public HashMap<String, Object> getDataMap() {
        return _decryptedDataMap;
    }

    public void setEncryptedDataMap(HashMap<String, Object> encryptedDataMap) {
        _encryptedDataMap = encryptedDataMap;
    }

    public void setDecryptedDataMap(HashMap<String, Object> decryptedDataMap) {
        _decryptedDataMap = decryptedDataMap;
    }

    public String getURLRequest() {
        return _urlRequest;
    }

    public void setURLRequest(String urlRequest) {
        _urlRequest = urlRequest;
    }
}
