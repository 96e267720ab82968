package com.ralvavan.utils;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;

/**
 * Opens a resource shipped with the code, or else an asset of the same path.
 */
public class ResourceUtils {

	/**
	 * @param path a class path location, e.g. "com/x/file" (absolute whether or not it starts with "/")
	 */
	public static InputStream getInputStream(Context context, Class<?> clazz, String path) {
		String relative = path.startsWith("/") ? path.substring(1) : path;
		InputStream is = clazz.getResourceAsStream("/" + relative);
		if (is == null) {
			try {
				is = context.getAssets().open(relative);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return is;
	}
}
