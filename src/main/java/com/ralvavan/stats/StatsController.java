/*
 * Keeps one controller for the process, with the registered stat services in registration order.
 * Each public event method builds a StatEvent stamped with the current user id and application
 * name, adds its own fields and passes it to send. Under the object's lock, send reads the kept
 * JSON array from shared preferences. If online, it replays and clears that array, then either
 * runs one operation per registered service or appends the event for each service that wants it
 * kept. getInstance must have been called with a context before any event method, since send reads
 * _context.
 */
package com.ralvavan.stats;

import android.content.Context;
import android.content.SharedPreferences;

import com.ralvavan.dp.reader.model.stats.StatSettings;
import com.ralvavan.dp.reader.model.stats.StatsType;
import com.ralvavan.utils.Internet;
import com.ralvavan.utils.JSONUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * Turns the kiosk's and the reader's events into stat events and sends each to every registered stat
 * service. Without network, the events of the services that want it are kept and sent with the next
 * event that finds one.
 */
public class StatsController {

	private static final String PREFS = "AFStatsController";
	private static final String PREFS_PENDING = "pending";

	/**
	 * Static and shared by every event: event() copies whatever value it holds at the moment the
	 * event is built.
	 */
	private static StatsController sInstance;
	private static String sUserIdentifier;

	private Context _context;
	/**
	 * Insertion order decides which service getSettings finds first for a type, and the order in
	 * which send creates operations.
	 */
	private final LinkedHashMap<String, StatSettings> _settings = new LinkedHashMap<String, StatSettings>();
	private String _applicationName;

	/**
	 * @return the controller, which now works with context's application
	 */
	public static synchronized StatsController getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new StatsController();
		}
		// Replaced on every call, and with the application context, so no activity passed in is
		// kept alive by the singleton.
		sInstance._context = context.getApplicationContext();
		return sInstance;
	}

	public static void setUserIdentifier(String userIdentifier) {
		sUserIdentifier = userIdentifier;
	}

	public void setApplicationName(String applicationName) {
		_applicationName = applicationName;
	}

	/**
	 * Registers a stat service under key, replacing the one registered under the same key.
	 */
	public synchronized void register(String key, StatSettings settings) {
		_settings.put(key, settings);
	}

	/**
	 * Linear scan that returns the first service of that type, or null when none is registered;
	 * send then drops kept events of that type.
	 */
	synchronized StatSettings getSettings(StatsType type) {
		for (StatSettings settings : _settings.values()) {
			if (settings.getType() == type) {
				return settings;
			}
		}
		return null;
	}

	public void launchApp(String packageName) {
		send(event(StatEventType.KIOSKLAUNCHAPP).set("appId", packageName));
	}

	public void readIssue(String issueId, String issueName) {
		send(event(StatEventType.KIOSKREADISSUE).set("issueId", issueId).set("issueName", issueName));
	}

	public void downloadIssue(String issueId, String issueName) {
		send(event(StatEventType.KIOSKDOWNLOADISSUE).set("issueId", issueId).set("issueName", issueName));
	}

	public void removeIssue(String issueId, String issueName) {
		send(event(StatEventType.KIOSKREMOVEISSUE).set("issueId", issueId).set("issueName", issueName));
	}

	public void validateBuyOrder(String issueId, String transactionId, String sku, String storeName, String itemName, String price) {
		send(event(StatEventType.KIOSKBUYCOMPLETED).set("issueId", issueId).set("transactionId", transactionId).set("sku", sku)
				.set("storeName", storeName).set("itemName", itemName).set("price", price));
	}

	public void cancelBuyOrder(String issueId, String transactionId) {
		send(event(StatEventType.KIOSKBUYCANCELED).set("issueId", issueId).set("transactionId", transactionId));
	}

	/**
	 * @param type READ for a page the reader shows, SUBLAYOUT for a page of a sub-layout
	 */
	public void readPage(StatEventType type, String issueId, String pageName) {
		send(event(type).set("issueId", issueId).set("pageName", pageName));
	}

	/**
	 * The user becomes the user of the next events.
	 */
	public void loginUser(String userId) {
		// Set before send so the login event already carries the new user id.
		setUserIdentifier(userId);
		send(event(StatEventType.KIOSKUSERLOGIN));
	}

	/**
	 * The next events have no user.
	 */
	public void logoutUser(String userId) {
		// The userId argument overwrites the id that event() stamped, so the logout event carries
		// the id passed here.
		send(event(StatEventType.KIOSKUSERLOGOUT).set("userId", userId));
		// Cleared only after the logout event was built, so later events carry a null user id.
		setUserIdentifier(null);
	}

	private StatEvent event(StatEventType type) {
		return new StatEvent(type).set("userId", sUserIdentifier).set("applicationName", _applicationName);
	}

	private StatOperation createOperation(StatSettings settings, StatEvent event, HashMap<String, Object> restored) {
		StatsType type = settings.getType();
		// ATXITI maps to the AT Internet operation and every other type falls back to Google
		// Analytics; a restored operation looks its settings up again by type.
		if (type == StatsType.ATXITI) {
			return restored == null ? new ATXitiStatOperation(_context, event, type, settings) : new ATXitiStatOperation(_context, type, restored);
		}
		return restored == null ? new GoogleAnalyticsStatOperation(_context, event, type, settings)
				: new GoogleAnalyticsStatOperation(_context, type, restored);
	}

	private synchronized void send(StatEvent event) {
		SharedPreferences prefs = _context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		// Checked once per send: the same answer decides both whether kept events are replayed and
		// whether the new one is sent or kept.
		boolean online = Internet.checkInternetConnection(_context);
		// Created before the try, so if the stored string cannot be parsed, an empty array is what
		// gets written back.
		JSONArray pending = new JSONArray();
		try {
			pending = new JSONArray(prefs.getString(PREFS_PENDING, "[]"));
			if (online) {
				for (int i = 0; i < pending.length(); i++) {
					JSONObject kept = pending.getJSONObject(i);
					// valueOf throws for an unknown type name and jumps to the catch, leaving
					// pending as it was parsed.
					StatSettings settings = getSettings(StatsType.valueOf(kept.getString("statsType")));
					if (settings != null) {
						createOperation(settings, null, JSONUtils.dictionaryWithJSONString(kept.getJSONObject("event").toString())).execute();
					}
				}
				// Kept entries whose service is no longer registered were skipped above and are
				// lost here.
				pending = new JSONArray();
			}
			for (StatSettings settings : _settings.values()) {
				StatOperation operation = createOperation(settings, event, null);
				if (online) {
					operation.execute();
				} else if (operation.restoreIfNoService()) {
					pending.put(new JSONObject().put("statsType", settings.getType().name()).put("event", new JSONObject(event.toHashMap())));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Runs even after an exception; apply writes asynchronously without blocking the caller.
		prefs.edit().putString(PREFS_PENDING, pending.toString()).apply();
	}
}
