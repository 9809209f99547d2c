package com.solrebex.gamecenterdqdn.download;

import android.content.ContentValues;
import android.os.StatFs;
import android.util.Log;

import com.solrebex.gamecenterdqdn.download.DbConfig.ColumnEnum;
import com.solrebex.gamecenterdqdn.download.DbConfig.HideEnum;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class Utils {

	public static void print(String tag, String msg) {
		Log.d(tag, msg);
	}

	/**
	 * One value for every column of the Downloader table, under the column's key.
	 */
	public static ContentValues toContentValues(DownloadEntry entry) {
		ContentValues values = new ContentValues();
		values.put(ColumnEnum.ID.getKey(), entry.id);
		values.put(ColumnEnum.title.getKey(), entry.title);
		values.put(ColumnEnum.url.getKey(), entry.url);
		values.put(ColumnEnum.path.getKey(), entry.path);
		values.put(ColumnEnum.progress.getKey(), entry.progress);
		values.put(ColumnEnum.fileSize.getKey(), entry.fileSize);
		values.put(ColumnEnum.status.getKey(), entry.status.name());
		for (HideEnum hide : HideEnum.values()) {
			values.put(hide.getKey(), entry.data.get(hide.ordinal()));
		}
		return values;
	}

	/**
	 * True when the storage holding path has more than size bytes free.
	 */
	public static boolean checkSdcardSpace(int size, String path) {
		return new StatFs(path).getAvailableBytes() > size;
	}

	/**
	 * The Content-Length that the server gives for entry.url; -1 when the request fails.
	 */
	public static int requestFileSize(DownloadEntry entry) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(entry.url).openConnection();
			try {
				connection.setRequestMethod("HEAD");
				if (connection.getResponseCode() / 100 != 2) {
					return -1;
				}
				return connection.getContentLength();
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			print("Utils", "size of " + entry.url + ": " + e);
			return -1;
		}
	}
}
