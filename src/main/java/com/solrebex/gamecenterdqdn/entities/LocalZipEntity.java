package com.solrebex.gamecenterdqdn.entities;

import android.graphics.drawable.Drawable;

/**
 * An archive or APK found on storage. apkPath is the APK extracted from an archive, and the icon is
 * a URL or, read from the APK, a drawable.
 */
public class LocalZipEntity {
	private String name;
	private String path;
	private String size;
	private long lastModify;
	private String apkPath;
	private String icon;
	private Drawable iconDrawable;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getSize() {
		return size;
	}

	public void setSize(String size) {
		this.size = size;
	}

	public long getLastModify() {
		return lastModify;
	}

	public void setLastModify(long lastModify) {
		this.lastModify = lastModify;
	}

	public String getApkPath() {
		return apkPath;
	}

	public void setApkPath(String apkPath) {
		this.apkPath = apkPath;
	}

	public String getIcon() {
		return icon;
	}

	public Drawable getIconDrawable() {
		return iconDrawable;
	}

	public void setIconDrawable(Drawable iconDrawable) {
		this.iconDrawable = iconDrawable;
	}
}
