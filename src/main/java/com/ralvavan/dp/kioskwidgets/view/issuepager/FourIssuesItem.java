package com.ralvavan.dp.kioskwidgets.view.issuepager;

import com.ralvavan.dp.kioskwidgets.model.IssueKiosk;

import java.util.List;

/**
 * The issues of one pager page, four at most.
 */
public class FourIssuesItem {

    private List<IssueKiosk> _issues;

    public FourIssuesItem(List<IssueKiosk> issues) {
        _issues = issues;
    }

    public List<IssueKiosk> getIssues() {
        return _issues;
    }
}
