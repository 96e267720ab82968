/*
 * Callbacks for user actions on a kiosk issue, each given the View that triggered it and the
 * IssueKiosk acted on; full issues and previews have separate download, cancel-download and read
 * actions, alongside delete, buy and select.
 */
package com.ralvavan.dp.kioskwidgets.issues;

import android.view.View;

import com.ralvavan.dp.kioskwidgets.model.IssueKiosk;

public interface IssuesActionListener
{
	public void onDownloadActionHappened(View v, IssueKiosk issueKiosk);

	public void onCancelDownloadActionHappened(View v, IssueKiosk issueKiosk);

	public void onDeleteActionHappened(View v, IssueKiosk issueKiosk);
	
	public void onReadActionHappened(View v, IssueKiosk issueKiosk);
	
	public void onDownloadPreviewActionHappened(View v, IssueKiosk issueKiosk);

	public void onCancelDownloadPreviewActionHappened(View v, IssueKiosk issueKiosk);

	public void onReadPreviewActionHappened(View v, IssueKiosk issueKiosk);
	
	public void onBuyActionHappened(View v, IssueKiosk issueKiosk);
	
	public void onSelectActionHappened(View v, IssueKiosk issueKiosk);
}
