/*
 * Holds an account id and an issue id, both returned by values. Two settings with the same pair
 * and the same page pattern are therefore equal.
 */
package com.ralvavan.dp.reader.model.stats;

/**
 * Settings of Google Analytics stats.
 */
public class GoogleStatSettings extends StatSettings {

	private final String _accountId;
	private final String _issueId;

	public GoogleStatSettings(String accountId, String issueId) {
		_accountId = accountId;
		_issueId = issueId;
	}

	public String getAccountID() {
		return _accountId;
	}

	public String getIssueId() {
		return _issueId;
	}

	@Override
	public StatsType getType() {
		return StatsType.GOOGLE_ANALYTICS;
	}

	@Override
	protected Object[] values() {
		return new Object[] { _accountId, _issueId };
	}
}
