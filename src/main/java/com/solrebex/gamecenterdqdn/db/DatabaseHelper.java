/*
 * Creates the SQLite database that OrmLite uses for GameEntity rows and rebuilds it on any version
 * change.
 */
package com.solrebex.gamecenterdqdn.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.solrebex.gamecenterdqdn.entities.GameEntity;

import java.sql.SQLException;

/**
 * Holds the GameEntity table.
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {
	private static final String DATABASE_NAME = "gamecenter.db";
	private static final int DATABASE_VERSION = 1;

	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
		try {
			// SQLException is checked and onCreate cannot declare it, so a failure surfaces as a
			// RuntimeException.
			TableUtils.createTable(connectionSource, GameEntity.class);
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
		try {
			// Any version change drops the table with all its rows, ignoring errors when it is
			// missing (the true flag), then recreates it through onCreate, so stored games do not
			// survive an upgrade.
			TableUtils.dropTable(connectionSource, GameEntity.class, true);
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
		onCreate(database, connectionSource);
	}
}
