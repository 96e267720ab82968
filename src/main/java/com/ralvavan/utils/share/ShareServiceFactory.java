/*
 * Maps each share target to the Android package name that AbstractShare.isInstalled looks up.
 */
package com.ralvavan.utils.share;

/**
 * The services a share can target.
 */
public class ShareServiceFactory {

	public enum ShareServiceEnum {
		FACEBOOK("com.facebook.katana");

		private final String _packageName;

		ShareServiceEnum(String packageName) {
			_packageName = packageName;
		}

		public String getPackageName() {
			return _packageName;
		}
	}
}
