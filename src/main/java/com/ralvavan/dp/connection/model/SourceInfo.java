package com.ralvavan.dp.connection.model;

import com.ralvavan.utils.crypto.MD5;

import java.util.Map;

/**
 * The source of an issue: its URL, and the hash of the issue for this application, computed from "applicationId", "issueId"
 * and "hash" as the issue source request computes it.
 */
public final class SourceInfo {

    private String _url;
    private String _hash;

    public SourceInfo(Map<String, Object> obVect) {
        _url = (String) obVect.get("url");
        _hash = MD5.getHashString((String) obVect.get("applicationId") + obVect.get("issueId") + obVect.get("hash"));
    }

    public String getUrl() {
        return _url;
    }

    public String getHash() {
        return _hash;
    }
}
