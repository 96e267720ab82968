package com.ralvavan.dp.kioskwidgets.kiosk;

import com.ralvavan.dp.kioskwidgets.issues.IssuesController;
import com.ralvavan.dp.kioskwidgets.model.IssueKiosk;

/**
 * Opens the reader on a downloaded issue or its preview.
 */
public interface ReaderActionListener
{
	public void onStartReader(IssuesController controller, IssueKiosk issue, boolean isPreview);
}
