/*
 * Callback delivering the list of CategoryInfo objects together with a ConnectionError describing
 * any failure.
 */
package com.ralvavan.dp.connection.listener.category;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.CategoryInfo;

import java.util.List;

public interface AllCategoriesListener {

    void onAllCategoriesFinished(List<CategoryInfo> allCategories, ConnectionError error);
}
