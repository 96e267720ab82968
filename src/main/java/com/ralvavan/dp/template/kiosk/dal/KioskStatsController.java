/*
 * Turns kiosk events into calls on the StatsController. The constructor sets the application name
 * and user identifier, then registers one set of tracker settings picked by a string resource.
 * Purchase callbacks build a transaction id from the device OpenUDID. They then report either a
 * validation with the in-app store's display name or a cancellation. The tracker is chosen once,
 * in the constructor, so a later change to the resource has no effect on an existing instance.
 */
package com.ralvavan.dp.template.kiosk.dal;

import android.content.Context;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.Product;
import com.ralvavan.dp.reader.model.stats.ATXitiStatSettings;
import com.ralvavan.dp.reader.model.stats.GoogleStatSettings;
import com.ralvavan.dp.reader.model.stats.StatSettings;
import com.ralvavan.stats.StatsController;
import com.ralvavan.utils.DeviceUtils;
import com.postkolik.vdp.R;

public class KioskStatsController implements KioskListener {

	private Context _context;

	private StatsController _controller;
	
	/**
	 * Constructor
	 */
	public KioskStatsController(Context context) {
		_context = context;
		_controller = StatsController.getInstance(context);

		// Set the application name
		_controller.setApplicationName(_context.getString(R.string.afdptek_public_app_name));

		// Set the id User
		StatsController.setUserIdentifier(KioskKitController.getInstance(_context).getLinkedLogin());
		
		// Register all the stats based on R.string.afdptek_public_stat_type
		String statType = context.getResources().getString(R.string.afdptek_public_stat_type);
		// Exact, case-sensitive match; any value other than ATXiti or GoogleAnalytics registers no
		// settings at all.
		if(statType.equals("ATXiti")) {
			String atxitiTitle = context.getResources().getString(R.string.afdptek_public_stat_xiti_subdomain);
			String atxitiSite = context.getResources().getString(R.string.afdptek_public_stat_xiti_site_id);
			String atxitiSubSite = context.getResources().getString(R.string.afdptek_public_stat_xiti_subsite_id);
			String atxitiLaunchTag = context.getResources().getString(R.string.afdptek_public_stat_xiti_launch_tag);
			String atxitiDownloadTag = context.getResources().getString(R.string.afdptek_public_stat_xiti_download_tag);
			String atxitiReadTag = context.getResources().getString(R.string.afdptek_public_stat_xiti_read_tag);
			StatSettings atxitiSettings = new ATXitiStatSettings(atxitiTitle, atxitiSite, 
					atxitiSubSite, "", atxitiLaunchTag, atxitiDownloadTag, atxitiReadTag);
			// Both branches use the same registration key, and only one branch runs per
			// construction.
			_controller.register("kioskStatController",atxitiSettings); 
		} else {
			if(statType.equals("GoogleAnalytics")) {
				String googleAnalyticsId = context.getResources().getString(R.string.afdptek_public_stat_googleanalytics_id);
				StatSettings googleSettings = new GoogleStatSettings(googleAnalyticsId,"");
				_controller.register("kioskStatController",googleSettings); 
			}
		}
	}
	
	@Override
	public void onInitialized() {
		_controller.launchApp(_context.getPackageName());
	}
	
	@Override
	public void onIssueRead(Issue issue) {
		_controller.readIssue(issue.getId(), issue.getName());
	}
	
	@Override
	public void onIssueDownloaded(Issue issue) {
		_controller.downloadIssue(issue.getId(), issue.getName());
	}
	
	@Override
	public void onIssueRemoved(Issue issue) {
		_controller.removeIssue(issue.getId(), issue.getName());
	}
	
	@Override
	public void onIssuePurchaseCompleted(Issue issue, final String requestid) {
		// A null issue is skipped and nothing is reported.
		if (issue != null) {
			
			String openUDID = DeviceUtils.getOpenUDID(_context);
			
			// With an OpenUDID of abc and an issue id of 42 this gives abc42; the failure callback
			// builds the same value, so the validation and cancellation for one issue share a
			// transaction id.
			String tid = openUDID + issue.getId(); // Transaction identifier
													// (device openUDID followed
													// by the issue id)

			String iab = KioskKitController.getInstance(_context).getInAppStoreDisplayName(); // In App Billing
															// platform

			_controller.validateBuyOrder(issue.getId(), tid, issue.getSku(), iab, issue.getName(), issue.getPrice());
		}
	}
	
	@Override
	public void onIssuePurchaseFailed(Issue issue,final String requestid) {
		if (issue != null) {
			String openUDID = DeviceUtils.getOpenUDID(_context);
			String tid = openUDID + issue.getId(); // Transaction identifier
													// (device openUDID followed
													// by the issue id)
			_controller.cancelBuyOrder(issue.getId(), tid);
		}
	}
	
	@Override
	public void onSubscriptionPurchaseCompleted(Product product,final String requestid) {
		if (product != null) {
			String openUDID = DeviceUtils.getOpenUDID(_context);
			// Subscriptions are keyed by request id rather than product, and are reported under
			// the fixed id subscription and the name Subscription.
			String tid = openUDID + requestid; // Transaction identifier
													// (device openUDID followed
													// by the request id)

			String iab = KioskKitController.getInstance(_context).getInAppStoreDisplayName(); // In App Billing
															// platform
			_controller.validateBuyOrder("subscription", tid, product.getSku(), iab, "Subscription", product.getPrice());
		}
	}
	
	@Override
	public void onSubscriptionPurchaseFailed(String requestId, ConnectionError error) {
		// Unlike the other purchase callbacks this runs with no guard, and the error argument is
		// not passed on; the id matches the one built on completion for the same request.
		String openUDID = DeviceUtils.getOpenUDID(_context);
		String tid = openUDID + requestId; // Transaction identifier
										// (device openUDID followed
										// by the request id)
		_controller.cancelBuyOrder("subscription", tid);
	}

	@Override
	public void onSubscriptionUpdated(String requestId) {
		
	}
	
	@Override
	public void onUserLoginCompleted(final String userId) {
		_controller.loginUser(userId);
	}

	@Override
	public void onUserLogoutCompleted(final String userId) {
		_controller.logoutUser(userId);
	}
	
}
