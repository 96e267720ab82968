package com.ralvavan.store.inapp.model;

/**
 * A purchase as the store records it: its receipt, the signature of the receipt, the store API version and the sandbox flag.
 */
public class TransactionData {

    private String _receipJson;
    private String _signature;
    private String _apiVersion;
    private boolean _isSandboxMode;

    public String getReceipJson() {
        return _receipJson;
    }

    public void setReceipJson(String receipJson) {
        _receipJson = receipJson;
    }

    public String getSignature() {
        return _signature;
    }

    public void setSignature(String signature) {
        _signature = signature;
    }

    public String getApiVersion() {
        return _apiVersion;
    }

    public void setApiVersion(String apiVersion) {
        _apiVersion = apiVersion;
    }

    public boolean isSandboxMode() {
        return _isSandboxMode;
    }

    public void setIsSandboxMode(boolean isSandboxMode) {
        _isSandboxMode = isSandboxMode;
    }
}
