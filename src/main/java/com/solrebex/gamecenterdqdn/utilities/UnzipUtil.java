/*
 * Reads a zip archive in two ways: fetchApk copies only its first APK entry to one shared cache
 * path so an icon can be read, while unzips writes every entry under targetDir and collects the
 * APKs. Both go through copy, which streams one entry to a file and calls the optional listener
 * only when the shown amount changes. I/O failures are logged and end the call early instead of
 * being thrown.
 */
package com.solrebex.gamecenterdqdn.utilities;

import com.solrebex.gamecenterdqdn.entities.LocalZipEntity;
import com.solrebex.lib.utilities.Trace;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Extracts a zip archive (also named .npk, .lpk, .mpk or .tpk) into targetDir.
 */
public class UnzipUtil {
	private String zipPath;
	private String targetDir;
	private OnUnzipProgressChangedListener listener;
	/**
	 * Starts at -1 so the first amount, even 0, is reported; it is never reset, so a second run on
	 * the same object skips a first amount equal to the last one shown.
	 */
	private int reported = -1;

	public UnzipUtil(String zipPath, String targetDir) {
		this.zipPath = zipPath;
		this.targetDir = targetDir;
	}

	public void setProgressChangedListener(OnUnzipProgressChangedListener listener) {
		this.listener = listener;
	}

	/**
	 * Extracts the archive's first APK to FileUtilities.getCachedApk() and sets it as the entity's
	 * apkPath; false when the archive holds none or cannot be read.
	 */
	public boolean fetchApk(LocalZipEntity entity) {
		try {
			ZipFile zip = new ZipFile(zipPath);
			try {
				Enumeration<? extends ZipEntry> entries = zip.entries();
				while (entries.hasMoreElements()) {
					ZipEntry entry = entries.nextElement();
					if (!entry.isDirectory() && entry.getName().toLowerCase().endsWith(".apk")) {
						String apk = FileUtilities.getCachedApk();
						// A total of 0 makes copy report megabytes, not percents, to any listener.
						copy(zip.getInputStream(entry), new File(apk), 0, 0);
						entity.setApkPath(apk);
						return true;
					}
				}
			} finally {
				zip.close();
			}
		} catch (IOException e) {
			Trace.d("fetchApk " + zipPath + ": " + e);
		}
		return false;
	}

	/**
	 * Extracts every entry and returns the paths of the extracted APKs. Progress is a percent of
	 * the sizes, or megabytes when an entry's size is unknown.
	 */
	public ArrayList<String> unzips() {
		ArrayList<String> apks = new ArrayList<String>();
		try {
			ZipFile zip = new ZipFile(zipPath);
			try {
				long total = 0;
				Enumeration<? extends ZipEntry> entries = zip.entries();
				// The first pass sums the uncompressed sizes; a single unknown size (-1) sets the
				// total to -1 and ends the loop, which switches progress to megabytes, as does an
				// empty archive's 0.
				while (entries.hasMoreElements() && total >= 0) {
					long size = entries.nextElement().getSize();
					total = size < 0 ? -1 : total + size;
				}
				long done = 0;
				entries = zip.entries();
				while (entries.hasMoreElements()) {
					ZipEntry entry = entries.nextElement();
					// The entry name keeps its folders, which copy creates under targetDir.
					File out = new File(targetDir, entry.getName());
					if (listener != null) {
						listener.onProgressNameChanged(entry.getName());
					}
					if (entry.isDirectory()) {
						out.mkdirs();
						continue;
					}
					// done carries over between entries, so the percent covers the whole archive:
					// entries of 300 and 700 bytes end at 30 and then 100.
					done = copy(zip.getInputStream(entry), out, done, total);
					if (entry.getName().toLowerCase().endsWith(".apk")) {
						apks.add(out.getAbsolutePath());
					}
				}
			} finally {
				zip.close();
			}
		} catch (IOException e) {
			Trace.d("unzips " + zipPath + ": " + e);
		}
		return apks;
	}

	private long copy(InputStream in, File target, long done, long total) throws IOException {
		target.getParentFile().mkdirs();
		OutputStream out = new FileOutputStream(target);
		try {
			byte[] buffer = new byte[8192];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
				done += read;
				if (listener != null) {
					int type = total > 0 ? 0 : 1;
					// Computed in long: 524,288 of 2,097,152 bytes gives 25 percent; with no
					// total, 3,500,000 bytes gives 3,500,000 / 1024 / 1024 = 3.
					int amount = (int) (type == 0 ? done * 100 / total : done / 1024 / 1024);
					if (amount != reported) {
						reported = amount;
						listener.onProgressChanged(amount, type);
					}
				}
			}
		} finally {
			// Both streams are closed even when a write fails, and the error then reaches the
			// caller's catch.
			out.close();
			in.close();
		}
		return done;
	}
}
