/*
 * Sets up process-wide state when the app starts: a static application context, the game-package
 * config parser, the image loader and the download part, in that order. The static preference
 * helpers reach the default shared preferences through gAppContext, so they work only after
 * onCreate has run.
 */
package com.solrebex.gamecenterdqdn;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.solrebex.gamecenterdqdn.download.DownloadManager;
import com.solrebex.gamecenterdqdn.utilities.GpkConfigParser;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MyApplication extends Application {
	private static final String CUSTOM_DIRS = "custom_dirs";

	public static Context gAppContext;
	public static GpkConfigParser parser;

	@Override
	public void onCreate() {
		super.onCreate();
		// Set first, because the static helpers here and other classes that read gAppContext need
		// it before they run.
		gAppContext = this;
		parser = new GpkConfigParser(this);
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
		DownloadManager.initDownload(this);
	}

	/**
	 * Reads the default preferences, where the settings screen stores its check boxes.
	 */
	public static boolean getBooleanFromSharedPreferences(String key, boolean defValue) {
		return getPreferences().getBoolean(key, defValue);
	}

	/**
	 * Folders that earlier unzips remembered, for later scans.
	 */
	public static List<String> getCustomDirs() {
		// Copied into a new list in no set order, so callers never hold the set that the
		// preferences returned.
		return new ArrayList<String>(getPreferences().getStringSet(CUSTOM_DIRS, new HashSet<String>()));
	}

	public static void addCustomDir(String dir) {
		// A new set is built and stored rather than changing the returned one; adding a folder
		// already kept leaves the set as it was, and commit writes before returning.
		Set<String> dirs = new HashSet<String>(getCustomDirs());
		dirs.add(dir);
		getPreferences().edit().putStringSet(CUSTOM_DIRS, dirs).commit();
	}

	private static SharedPreferences getPreferences() {
		return PreferenceManager.getDefaultSharedPreferences(gAppContext);
	}
}
