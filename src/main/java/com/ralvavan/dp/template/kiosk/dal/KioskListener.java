/*
 * Callbacks for kiosk events: user login and logout, issue download, read and removal, kiosk
 * initialization, and the results of issue and subscription purchases. Purchase callbacks carry
 * the request identifier, and a failed subscription also carries its connection error.
 */
package com.ralvavan.dp.template.kiosk.dal;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.Product;

public interface KioskListener {
	public void onUserLoginCompleted(final String userId);
	public void onUserLogoutCompleted(final String userId);
	public void onIssueDownloaded(final Issue issue);
	public void onIssueRead(final Issue issue);
	public void onIssueRemoved(final Issue issue);
	public void onInitialized();
	public void onIssuePurchaseCompleted(final Issue issue, final String request);
	public void onIssuePurchaseFailed(final Issue issue, final String request);
	public void onSubscriptionUpdated(final String request);
	public void onSubscriptionPurchaseCompleted(final Product product, final String request);
	public void onSubscriptionPurchaseFailed(final String request, final ConnectionError error);
}
