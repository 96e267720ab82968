/*
 * Holds seven fixed strings for AT Internet stats. The values method lists them in field order so
 * that StatSettings.equals and hashCode compare two instances field by field.
 */
package com.ralvavan.dp.reader.model.stats;

/**
 * Settings of AT Internet (Xiti) stats.
 */
public class ATXitiStatSettings extends StatSettings {

	private final String _subDomain;
	private final String _siteId;
	private final String _subSiteId;
	private final String _issueId;
	private final String _launchTag;
	private final String _downloadTag;
	private final String _readTag;

	public ATXitiStatSettings(String subDomain, String siteId, String subSiteId, String issueId, String launchTag, String downloadTag,
			String readTag) {
		_subDomain = subDomain;
		_siteId = siteId;
		_subSiteId = subSiteId;
		_issueId = issueId;
		_launchTag = launchTag;
		_downloadTag = downloadTag;
		_readTag = readTag;
	}

	public String getSubDomain() {
		return _subDomain;
	}

	public String getSiteId() {
		return _siteId;
	}

	public String getSubSiteId() {
		return _subSiteId;
	}

	public String getIssueId() {
		return _issueId;
	}

	public String getLaunchTag() {
		return _launchTag;
	}

	public String getDowloadTag() {
		return _downloadTag;
	}

	public String getReadTag() {
		return _readTag;
	}

	@Override
	public StatsType getType() {
		return StatsType.ATXITI;
	}

	@Override
	protected Object[] values() {
		// A new field must be added here too, or equality and hashing ignore it; both sides build
		// the array in the same order, so they line up.
		return new Object[] { _subDomain, _siteId, _subSiteId, _issueId, _launchTag, _downloadTag, _readTag };
	}
}
