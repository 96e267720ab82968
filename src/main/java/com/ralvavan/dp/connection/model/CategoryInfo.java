package com.ralvavan.dp.connection.model;

import java.util.Map;

/**
 * A category of issues as the server describes it.
 */
public final class CategoryInfo {

    private String _id;
    private String _name;

    public CategoryInfo(Map<String, Object> obVect) {
        _id = (String) obVect.get("id");
        _name = (String) obVect.get("name");
    }
}
