package com.ralvavan.dp.kioskwidgets.view.issuepager;

import android.view.View;

import com.ralvavan.dp.kioskwidgets.model.IssueKiosk;

/**
 * Told when an issue of the pager is touched.
 */
public interface IssuePagerListener {

    public void onIssueSelected(View view, IssueKiosk issue);
}
