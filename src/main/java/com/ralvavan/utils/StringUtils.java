package com.ralvavan.utils;

/**
 * Small string helpers.
 */
public class StringUtils {

	public static boolean isNullOrEmpty(String s) {
		return s == null || s.length() == 0;
	}

	public static String getStringNotNull(String s) {
		return s == null ? "" : s;
	}

	public static String capitalizeFirstLetter(String s) {
		if (isNullOrEmpty(s)) {
			return s;
		}
		return Character.toUpperCase(s.charAt(0)) + s.substring(1);
	}

	/**
	 * Copies at most n bytes of src into dst, like C's strncpy: bytes past src stay as they are.
	 */
	public static byte[] strcpy(byte[] dst, byte[] src, int n) {
		System.arraycopy(src, 0, dst, 0, Math.min(n, Math.min(src.length, dst.length)));
		return dst;
	}
}
