package com.ralvavan.dp.reader.engine;

import com.ralvavan.dp.reader.model.layoutelements.states.LayoutElementState;

import java.io.Serializable;
import java.util.HashMap;

/**
 * A document left for a nested one: its path, its issue id and the states of its layout
 * elements, restored when the reader comes back to it.
 */
public class DocumentHistoryEntry implements Serializable {

    private static final long serialVersionUID = 1L;

    private String _documentPath;
    private String _issueId;
    private HashMap<String, LayoutElementState> _leStates;

    public DocumentHistoryEntry(String documentPath, String issueId, HashMap<String, LayoutElementState> leStates) {
        _documentPath = documentPath;
        _issueId = issueId;
        _leStates = leStates;
    }

    public String getDocumentPath() {
        return _documentPath;
    }

    public String getIssueId() {
        return _issueId;
    }

    public HashMap<String, LayoutElementState> getLEStates() {
        return _leStates;
    }
}
