/*
 * Callback delivering the TitleInfo list, each built with its products, plus a ConnectionError.
 */
package com.ralvavan.dp.connection.listener.title;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.TitleInfo;

import java.util.List;

public interface AllTitlesListener {

    void onAllTitlesFinished(List<TitleInfo> allTitles, ConnectionError error);
}
