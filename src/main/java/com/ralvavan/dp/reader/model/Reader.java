package com.ralvavan.dp.reader.model;

import java.util.HashMap;
import java.util.Map;

/**
 * A reflow text of the document: an HTML file whose targets each lead to a scene (a screen of the
 * document, see AVEDocument.getScenes).
 */
public class Reader {

    private String _title;
    private String _htmlFilePath;
    private Map<String, String> _sceneIdByTargetId = new HashMap<String, String>();

    public Reader(String title, String htmlFilePath) {
        _title = title;
        _htmlFilePath = htmlFilePath;
    }

    public String getTitle() {
        return _title;
    }

    public String getHtmlFilePath() {
        return _htmlFilePath;
    }

    public Map<String, String> getSceneIdByTargetId() {
        return _sceneIdByTargetId;
    }
}
