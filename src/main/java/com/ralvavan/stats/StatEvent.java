/*
 * Holds string fields under fixed keys, plus a map of extra infos. toHashMap copies both into a
 * plain map, and the map constructor reads them back key by key, so an event kept that way can be
 * rebuilt later.
 */
package com.ralvavan.stats;

import java.util.HashMap;

/**
 * One stat event. It turns into a HashMap and back, so that it can be kept until it is sent.
 */
public class StatEvent {

	private static final String[] KEYS = { "type", "issueId", "issueName", "pageName", "appId", "transactionId", "storeName", "sku",
			"price", "itemName", "statsInfo", "userId", "applicationName" };

	private final HashMap<String, String> _values = new HashMap<String, String>();
	private final HashMap<String, Object> _extraInfos = new HashMap<String, Object>();

	public StatEvent(StatEventType type) {
		_values.put("type", type.name());
	}

	/**
	 * Rebuilds an event from toHashMap(); whole numbers among the extra infos come back as Long.
	 */
	@SuppressWarnings("unchecked")
	public StatEvent(HashMap<String, Object> map) {
		for (String key : KEYS) {
			Object value = map.get(key);
			// Every key of KEYS is put, absent ones with a null value, and non-string values
			// become their toString text.
			_values.put(key, value == null ? null : value.toString());
		}
		Object extras = map.get("extraInfos");
		if (extras instanceof HashMap) {
			for (java.util.Map.Entry<String, Object> entry : ((HashMap<String, Object>) extras).entrySet()) {
				Object value = entry.getValue();
				// A whole number kept as Integer 5 comes back as Long 5, so extras read the same
				// whichever type they were stored as.
				_extraInfos.put(entry.getKey(), value instanceof Integer ? Long.valueOf((Integer) value) : value);
			}
		}
	}

	public HashMap<String, Object> toHashMap() {
		HashMap<String, Object> map = new HashMap<String, Object>(_values);
		// The maps are copied but not their values, so later puts on the event leave the returned
		// map unchanged.
		map.put("extraInfos", new HashMap<String, Object>(_extraInfos));
		return map;
	}

	StatEvent set(String key, String value) {
		_values.put(key, value);
		return this;
	}

	public StatEventType getType() {
		// Enum.valueOf throws for a null or unknown name.
		return StatEventType.valueOf(_values.get("type"));
	}

	/**
	 * @param pattern null, or a text whose {issueId}, {issueName} and {page} are replaced
	 */
	public String getPageName(String pattern) {
		String page = _values.get("pageName");
		if (pattern == null || pattern.length() == 0) {
			return page;
		}
		// Example: the pattern "{issueName} - {page}" with issue name Mars and page p3 gives "Mars
		// - p3"; a null value is written as "null".
		return pattern.replace("{issueId}", String.valueOf(getIssueId())).replace("{issueName}", String.valueOf(getIssueName()))
				.replace("{page}", String.valueOf(page));
	}

	public String getIssueId() {
		return _values.get("issueId");
	}

	public String getIssueName() {
		return _values.get("issueName");
	}

	public String getAppId() {
		return _values.get("appId");
	}

	public String getTransactionId() {
		return _values.get("transactionId");
	}

	public String getStoreName() {
		return _values.get("storeName");
	}

	public String getSku() {
		return _values.get("sku");
	}

	public String getPrice() {
		return _values.get("price");
	}

	public String getItemName() {
		return _values.get("itemName");
	}

	public String getStatsInfo() {
		return _values.get("statsInfo");
	}

	public String getUserId() {
		return _values.get("userId");
	}

	public String getApplicationName() {
		return _values.get("applicationName");
	}

	public HashMap<String, Object> getExtraInfos() {
		// The live map, not a copy: changes through it change the event.
		return _extraInfos;
	}
}
