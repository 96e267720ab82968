package com.ralvavan.store.push.model;

import java.util.HashMap;

/**
 * A received push: the message to show, whether content is available to download, and the custom fields sent with it.
 */
public class PushData {

    private String _message;
    private boolean _isContentAvailable;
    private HashMap<String, String> _additionalFields;

    public String getMessage() {
        return _message;
    }

    public void setMessage(String message) {
        _message = message;
    }

    public boolean isContentAvailable() {
        return _isContentAvailable;
    }

    public void setContentAvailable(Boolean isContentAvailable) {
        _isContentAvailable = isContentAvailable;
    }

    public HashMap<String, String> getAdditionalFields() {
        return _additionalFields;
    }

    public void setAdditionalFields(HashMap<String, String> additionalFields) {
        _additionalFields = additionalFields;
    }
}
