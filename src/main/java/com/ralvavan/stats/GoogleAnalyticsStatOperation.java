/*
 * Reports one statistics event to the Google Analytics tracker. It keeps a tracker session that
 * matches the current settings and sets the user id as custom variable 1. Then, depending on the
 * event type, it records a page view, an e-commerce transaction or an event, and finally calls
 * dispatch. Session state lives in the static googleSettings, so every instance shares it, and a
 * change of settings restarts the session.
 */
package com.ralvavan.stats;

import android.content.Context;
import android.text.TextUtils;

import com.ralvavan.dp.reader.model.stats.GoogleStatSettings;
import com.ralvavan.dp.reader.model.stats.StatSettings;
import com.ralvavan.dp.reader.model.stats.StatsType;
import com.ralvavan.utils.StringUtils;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.google.android.apps.analytics.Item;
import com.google.android.apps.analytics.Transaction;

import java.util.HashMap;

public class GoogleAnalyticsStatOperation extends StatOperation{
	
	private static final String CATEGORY_ORDER = "Order";
	private static final String CATEGORY_APP = "Application";
	private static final String CATEGORY_ACCOUNT = "Account";
	
	
	/**
	 * The settings of the current tracker session
	 */
	private static GoogleStatSettings googleSettings = null;
	
	public GoogleAnalyticsStatOperation(Context context, StatEvent currentEvent,
			StatsType currentStatsType, StatSettings settings) {
		super(context, currentEvent, currentStatsType, settings);
	}
	
	public GoogleAnalyticsStatOperation(Context context, StatsType type, HashMap<String, Object> restoredEvent) {
		super(context, type, restoredEvent);
	}
	
	/**
	 * Initialize the stat operation
	 * Stop the current tracker and restart it if the settings object is not null and if it's differents that the current setting
	 * @param context
	 * @param settings
	 */
	private void initialize(Context context, StatSettings settings) {
		// The session is stopped and restarted with the new account ID only when the settings
		// differ by equals; the very first call just starts a session. The else branch still
		// stores the new but equal object, so later reads such as getIssueId use it.
		if (googleSettings == null || !googleSettings.equals(settings)) {
			if (googleSettings != null) {
				GoogleAnalyticsTracker.getInstance().stopSession();
			}
			
			googleSettings = (GoogleStatSettings) settings;
			
			GoogleAnalyticsTracker.getInstance().startNewSession(googleSettings.getAccountID(), context);
		} else {
			googleSettings = (GoogleStatSettings) settings;
		}
	}

	@Override
	protected Boolean process(String params) throws Exception {
		initialize(_context, currentSettings);
		
		String userId;
		// An empty or null user id is reported as anonymous. That value goes into custom variable
		// 1 and is the label of the order, issue, launch and account events.
		if (TextUtils.isEmpty(currentEvent.getUserId())) {
			userId = "anonymous";
		}
		else {
			userId = currentEvent.getUserId();
		}
		
		String applicationName;
		if (!TextUtils.isEmpty(currentEvent.getApplicationName())) {
			applicationName = currentEvent.getApplicationName();
		}
		
		GoogleAnalyticsTracker.getInstance().setCustomVar(1, "userId", userId);
		
		if (currentEvent.getType() == StatEventType.READ || currentEvent.getType() == StatEventType.SUBLAYOUT) {
			String pageName = currentEvent.getPageName(currentSettings.getPagePattern());
			
			// A null page name skips the page view, but dispatch still runs.
			if (pageName != null) {
				GoogleAnalyticsTracker.getInstance().trackPageView(pageName);
			}

		} else if (currentEvent.getType() == StatEventType.KIOSKBUYCANCELED) {
			//google trackEvent
			GoogleAnalyticsTracker.getInstance().trackEvent(CATEGORY_ORDER, currentEvent.getType().toString(), userId, 0);
		} else if (currentEvent.getType() == StatEventType.KIOSKBUYCOMPLETED) {
			
			String transactionId = StringUtils.getStringNotNull(currentEvent.getTransactionId());
			String storeName = StringUtils.getStringNotNull(currentEvent.getStoreName());
			String sku = StringUtils.getStringNotNull(currentEvent.getSku());
			String itemName = StringUtils.getStringNotNull(currentEvent.getItemName());
			
			String priceStr = currentEvent.getPrice();
			double price = 0;
			try {
				// A price that does not parse, including a null one, is logged and left at 0, so
				// the transaction is still recorded.
				price = Double.valueOf(priceStr);
			} catch (Exception e) {
				e.printStackTrace();
			}

			//Google Analytics Ecommerce
			GoogleAnalyticsTracker.getInstance().addTransaction(new Transaction.Builder(transactionId, price).setStoreName(storeName).build());
			// One item with quantity 1 at the full price is attached to the transaction id before
			// trackTransactions, and an Order event follows.
			GoogleAnalyticsTracker.getInstance().addItem(new Item.Builder(transactionId, sku, price, 1).setItemName(itemName).build());
			GoogleAnalyticsTracker.getInstance().trackTransactions();
			
			//google trackEvent
			GoogleAnalyticsTracker.getInstance().trackEvent(CATEGORY_ORDER, currentEvent.getType().toString(), userId, 0);
		} else if (currentEvent.getType() == StatEventType.KIOSKDOWNLOADISSUE) {
			// Issue events use the event's issue id as the category and the type name as the
			// action.
			GoogleAnalyticsTracker.getInstance().trackEvent(currentEvent.getIssueId(), currentEvent.getType().toString(), userId, 0);
		} else if (currentEvent.getType() == StatEventType.KIOSKREADISSUE) {
			GoogleAnalyticsTracker.getInstance().trackEvent(currentEvent.getIssueId(), currentEvent.getType().toString(), userId, 0);
		} else if (currentEvent.getType() == StatEventType.KIOSKREMOVEISSUE) {
			GoogleAnalyticsTracker.getInstance().trackEvent(currentEvent.getIssueId(), currentEvent.getType().toString(), userId, 0);
		} else if (currentEvent.getType() == StatEventType.KIOSKLAUNCHAPP) {
			// Launch and account events use the fixed categories Application and Account, with the
			// user id as the label and a value of 0.
			GoogleAnalyticsTracker.getInstance().trackEvent(CATEGORY_APP, currentEvent.getType().toString(), userId, 0);
		} else if (currentEvent.getType() == StatEventType.KIOSKUSERLOGOUT) {
			GoogleAnalyticsTracker.getInstance().trackEvent(CATEGORY_ACCOUNT, currentEvent.getType().toString(), userId, 0);
		} else if (currentEvent.getType() == StatEventType.KIOSKUSERLOGIN) {
			GoogleAnalyticsTracker.getInstance().trackEvent(CATEGORY_ACCOUNT, currentEvent.getType().toString(), userId, 0);
		} else if (!StringUtils.isNullOrEmpty(currentEvent.getStatsInfo())) {
			
			int value = 0;
			if (currentEvent.getExtraInfos() != null && currentEvent.getExtraInfos().containsKey("dur")) {
				// The dur extra must be a Long, or the cast throws. It is narrowed to int, so
				// values outside the int range wrap.
				value = (int) (long) (Long) currentEvent.getExtraInfos().get("dur");
			}
			
			// A configured issue id takes precedence over the event's own as the event category.
			String issueId = googleSettings.getIssueId();
			if (StringUtils.isNullOrEmpty(issueId)) {
				issueId = currentEvent.getIssueId();
			}
			
			GoogleAnalyticsTracker.getInstance().trackEvent(issueId, currentEvent.getType().toString(), currentEvent.getStatsInfo(), value);
		}
		
		// Sends the hits queued by the calls above.
		GoogleAnalyticsTracker.getInstance().dispatch();

		return true;
	}



}
