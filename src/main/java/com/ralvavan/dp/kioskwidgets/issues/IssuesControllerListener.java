package com.ralvavan.dp.kioskwidgets.issues;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskwidgets.model.IssueKiosk;

import java.util.List;

/**
 * An issues screen: it receives the controller as its action listener and the issue list.
 */
public interface IssuesControllerListener
{
	public void addIssuesActionListener(IssuesActionListener issuesActionListener);

	public void removeIssuesActionListener(IssuesActionListener issuesActionListener);

	public void onIssuesUpdated(List<IssueKiosk> issues);

	public void onIssuesErrorOccurred(ConnectionError connectionError);
}
