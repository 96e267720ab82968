package com.ralvavan.playerscreen.pagesview;

/**
 * A page shown by AFPageItem: its title and the location of its thumbnail.
 */
public class AFPageItemData {

	private final String _url;
	private final String _title;

	public AFPageItemData(String url, String title) {
		_url = url;
		_title = title;
	}

	public String getUrl() {
		return _url;
	}

	public String getTitle() {
		return _title;
	}
}
