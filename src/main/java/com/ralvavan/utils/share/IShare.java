package com.ralvavan.utils.share;

import android.net.Uri;

/**
 * Shares a text (and an image) with other applications.
 */
public interface IShare {

	/**
	 * Told how a share ended.
	 */
	interface IShareCallback {
	}

	void post(CharSequence text, CharSequence subject, String textClickable, Uri imageURL, IShareCallback shareCallback);
}
