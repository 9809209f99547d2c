package com.solrebex.gamecenterdqdn.utilities;

import android.os.Environment;

import java.io.File;

/**
 * The app's folders on external storage, and file helpers.
 */
public class FileUtilities {
	private static final String ROOT = "GameCenter";

	/**
	 * The extension of the file that url names, such as ".apk", or "" when it has none.
	 */
	public static String getExt(String url) {
		String name = url.substring(url.lastIndexOf('/') + 1);
		int dot = name.lastIndexOf('.');
		return dot < 0 ? "" : name.substring(dot);
	}

	/**
	 * Where downloads are saved.
	 */
	public static String getCachedApkDir() {
		File dir = getDir("download");
		dir.mkdirs();
		return dir.getAbsolutePath();
	}

	/**
	 * Where APKs are extracted from archives to read their info. Scans compare every folder with
	 * it, so it is not created here but by the first extraction.
	 */
	public static String getCachedDir() {
		return getDir("cache").getAbsolutePath();
	}

	/**
	 * The one temporary APK in the cache folder.
	 */
	public static String getCachedApk() {
		return getCachedDir() + File.separator + "cached.apk";
	}

	/**
	 * Deletes a file, or a folder with all it holds.
	 */
	public static void deleteFile(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteFile(child);
			}
		}
		file.delete();
	}

	private static File getDir(String name) {
		return new File(Environment.getExternalStorageDirectory(), ROOT + File.separator + name);
	}
}
