/*
 * Callbacks that pass the controller back with each login, issue-list and error event, plus
 * canRemoveDataForIssue, which gets no controller.
 */
package com.ralvavan.dp.kioskkit.listener;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.kioskkit.model.Issue;

import java.util.List;

/**
 * Receives the login, issue list and error events of the controller.
 */
public interface KioskKitControllerListener {

	public void onLoginCompleted(KioskKitController controller);

	public void onLoginFailed(KioskKitController controller, ConnectionError error);

	public void onIssueListUpdated(KioskKitController controller);

	/**
	 * Names the single issue whose content changed.
	 */
	public void onIssueContentUpdated(KioskKitController controller, Issue issue);

	public void onError(KioskKitController controller, ConnectionError error);

	public void canRemoveDataForIssue(List<Issue> issues);
}
