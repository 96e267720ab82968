package com.ralvavan.utils;

import java.io.File;

/**
 * File helpers.
 */
public class FileUtils {

	/**
	 * Deletes a file or a folder with everything in it.
	 * @return true when nothing is left at path
	 */
	public static boolean deleteDirectory(String path) {
		return path != null && deleteRecursive(new File(path));
	}

	private static boolean deleteRecursive(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteRecursive(child);
			}
		}
		return file.delete() || !file.exists();
	}
}
