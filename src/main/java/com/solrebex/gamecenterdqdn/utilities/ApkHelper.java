package com.solrebex.gamecenterdqdn.utilities;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.solrebex.gamecenterdqdn.MyApplication;
import com.solrebex.gamecenterdqdn.entities.LocalZipEntity;

public class ApkHelper {

	/**
	 * Sets the entity's icon from the APK at apkPath; an unreadable APK leaves it unset.
	 */
	public static void fetchInfo(String apkPath, LocalZipEntity entity) {
		PackageManager pm = MyApplication.gAppContext.getPackageManager();
		PackageInfo info = pm.getPackageArchiveInfo(apkPath, 0);
		if (info != null && info.applicationInfo != null) {
			ApplicationInfo app = info.applicationInfo;
			// the icon is read from the archive, which is not installed
			app.sourceDir = apkPath;
			app.publicSourceDir = apkPath;
			entity.setIconDrawable(app.loadIcon(pm));
		}
	}
}
