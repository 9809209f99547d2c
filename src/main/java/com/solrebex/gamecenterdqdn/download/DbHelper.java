/*
 * Opens the download database, whose single table DbConfig.DbTable.Downloader defines, through one
 * shared helper.
 */
package com.solrebex.gamecenterdqdn.download;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.solrebex.gamecenterdqdn.download.DbConfig.DbTable;

public class DbHelper extends SQLiteOpenHelper {
	private static final String DB_NAME = "download.db";
	private static final int DB_VERSION = 1;

	private static DbHelper mHelper = null;

	private DbHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	/**
	 * A synchronized lazy singleton that keeps the application context, so a passed activity is
	 * not held; calls after the first ignore their context.
	 */
	public static synchronized DbHelper getInstance(Context context) {
		if (mHelper == null) {
			mHelper = new DbHelper(context.getApplicationContext());
		}
		return mHelper;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(DbTable.Downloader.getTableSql());
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// An upgrade drops the stored downloads and recreates the table empty.
		db.execSQL("DROP TABLE IF EXISTS " + DbTable.Downloader.getTableName());
		onCreate(db);
	}
}
