package com.google.android.apps.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the old Google Analytics tracker, which is not served: it keeps the hits it is sent,
 * as text, and moves them to the dispatched ones on dispatch().
 */
public class GoogleAnalyticsTracker {

	private static final GoogleAnalyticsTracker sInstance = new GoogleAnalyticsTracker();

	private final List<String> _pending = new ArrayList<String>();
	private final List<String> _dispatched = new ArrayList<String>();
	private final String[] _customVars = new String[6];
	private String _accountId;

	public static GoogleAnalyticsTracker getInstance() {
		return sInstance;
	}

	public synchronized void startNewSession(String accountId, Context context) {
		_accountId = accountId;
	}

	public synchronized void stopSession() {
		_accountId = null;
	}

	public synchronized void setCustomVar(int index, String name, String value) {
		_customVars[index] = name + "=" + value;
	}

	private void hit(String text) {
		StringBuilder sb = new StringBuilder(String.valueOf(_accountId)).append(' ').append(text);
		for (String var : _customVars) {
			if (var != null) {
				sb.append(' ').append(var);
			}
		}
		_pending.add(sb.toString());
	}

	public synchronized void trackPageView(String page) {
		hit("page " + page);
	}

	public synchronized void trackEvent(String category, String action, String label, int value) {
		hit("event " + category + "/" + action + "/" + label + "/" + value);
	}

	public synchronized void addTransaction(Transaction transaction) {
		hit("transaction " + transaction);
	}

	public synchronized void addItem(Item item) {
		hit("item " + item);
	}

	public synchronized void trackTransactions() {
		hit("trackTransactions");
	}

	public synchronized void dispatch() {
		_dispatched.addAll(_pending);
		_pending.clear();
	}

	/**
	 * @return a copy of the hits dispatched so far
	 */
	public synchronized List<String> getDispatchedHits() {
		return new ArrayList<String>(_dispatched);
	}
}
