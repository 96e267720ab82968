package com.ralvavan.store.inapp.model;

/**
 * A purchase made in the application, with the request that made it and the issue or subscription that it buys. It is saved
 * with Gson: the field names are read back by name.
 */
public class PurchaseData extends TransactionData {

    private String _requestId;
    private String _issueId;
    private String _titleId;
    private String _subscriptionId;
    private String _payload;

    public String getRequestId() {
        return _requestId;
    }

    public void setRequestId(String requestId) {
        _requestId = requestId;
    }

    public String getIssueId() {
        return _issueId;
    }

    public void setIssueId(String issueId) {
        _issueId = issueId;
    }

    public String getTitleId() {
        return _titleId;
    }

    public void setTitleId(String titleId) {
        _titleId = titleId;
    }

    public String getSubscriptionId() {
        return _subscriptionId;
    }

    public void setSubscriptionId(String subscriptionId) {
        _subscriptionId = subscriptionId;
    }

    public void setPayload(String payload) {
        _payload = payload;
    }
}
