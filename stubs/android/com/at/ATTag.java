package com.at;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the AT Internet (Xiti) tagging SDK, which is not served: it keeps the tags it is sent
 * (with the site they were sent for) instead of sending them.
 */
public class ATTag {

	private static final List<Map<String, String>> sQueued = new ArrayList<Map<String, String>>();
	private static final List<Map<String, String>> sSent = new ArrayList<Map<String, String>>();
	private static ATTag sCurrent;

	private final String _subDomain;
	private final String _siteId;
	private final String _subSiteId;

	private ATTag(String subDomain, String siteId, String subSiteId) {
		_subDomain = subDomain;
		_siteId = siteId;
		_subSiteId = subSiteId;
	}

	public static synchronized ATTag init(Context context, String subDomain, String siteId, String subSiteId) {
		sCurrent = new ATTag(subDomain, siteId, subSiteId);
		return sCurrent;
	}

	static synchronized void queue(Map<String, String> params) {
		Map<String, String> tag = new HashMap<String, String>(params);
		if (sCurrent != null) {
			tag.put("subDomain", sCurrent._subDomain);
			tag.put("site", sCurrent._siteId);
			tag.put("subSite", sCurrent._subSiteId);
		}
		sQueued.add(tag);
	}

	public static synchronized void sendNow() {
		sSent.addAll(sQueued);
		sQueued.clear();
	}

	/**
	 * @return a copy of the tags sent so far
	 */
	public static synchronized List<Map<String, String>> getSentTags() {
		return new ArrayList<Map<String, String>>(sSent);
	}
}
