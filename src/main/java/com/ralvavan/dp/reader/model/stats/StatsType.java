package com.ralvavan.dp.reader.model.stats;

/**
 * The stat services events can go to.
 */
public enum StatsType {
	ATXITI, GOOGLE_ANALYTICS
}
