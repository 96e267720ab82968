/*
 * Validates email syntax with Android's EMAIL_ADDRESS pattern; null is invalid.
 */
package com.ralvavan.utils;

import android.util.Patterns;

/**
 * Web related helpers.
 */
public class WebUtils {

	public static boolean validateEmail(String email) {
		return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}
}
