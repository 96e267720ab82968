package com.ralvavan.dp.reader.model.stats;

import java.util.Arrays;

/**
 * Settings of one stat service; settings with the same values are equal.
 */
public abstract class StatSettings {

	/**
	 * Pattern of the page names sent for page views, null for the plain page name.
	 */
	protected String _pagePattern;

	public String getPagePattern() {
		return _pagePattern;
	}

	public abstract StatsType getType();

	protected abstract Object[] values();

	@Override
	public boolean equals(Object o) {
		return o != null && o.getClass() == getClass() && Arrays.equals(values(), ((StatSettings) o).values())
				&& String.valueOf(_pagePattern).equals(String.valueOf(((StatSettings) o)._pagePattern));
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(values());
	}
}
