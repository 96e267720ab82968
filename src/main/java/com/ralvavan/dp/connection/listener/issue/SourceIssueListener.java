/*
 * Callback delivering an issue id, its source, hashUBIH and kind strings, a ConnectionError and a
 * list of ZavePart.
 */
package com.ralvavan.dp.connection.listener.issue;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.utils.zave.ZavePart;

import java.util.List;

public interface SourceIssueListener {

    void onIssueSourceFinished(String issueId, String source, String hashUBIH, String kind, ConnectionError error, List<ZavePart> parts);
}
