package com.solrebex.lib.utilities;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Facts about the installed app read from the package manager.
 */
public class MobileConfig {
	private Context context;

	private MobileConfig(Context context) {
		this.context = context.getApplicationContext();
	}

	public static MobileConfig getMobileConfig(Context context) {
		return new MobileConfig(context);
	}

	/**
	 * The versionName of the manifest, or null when the package cannot be read.
	 */
	public String getPkgVerName() {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}
}
