/*
 * Callback delivering issues and categories side by side, plus a string-keyed map of tag
 * information and a ConnectionError for the request.
 */
package com.ralvavan.dp.connection.listener.category;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.CategoryInfo;
import com.ralvavan.dp.connection.model.IssueInfo;

import java.util.HashMap;
import java.util.List;

public interface IssuesForCategoryListener {

    void onIssuesForCategoriesFinished(List<IssueInfo> issues, List<CategoryInfo> categories, HashMap<String, Object> tagInfo, ConnectionError error);
}
