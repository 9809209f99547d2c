/*
 * Exercises the GameEntity table through an ORMLite DAO taken from DatabaseHelper in setUp and
 * released in tearDown. testCreate writes one fixed entity, testQuery logs every stored row, and
 * testDelete removes the row with id 1234. Each test stands alone, so the query shows rows only if
 * create ran earlier.
 */
package com.solrebex.gamecenterdqdn.junit;

import android.test.AndroidTestCase;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.solrebex.gamecenterdqdn.db.DatabaseHelper;
import com.solrebex.gamecenterdqdn.entities.GameEntity;
import com.solrebex.lib.utilities.Trace;

import java.util.List;

public class TestDatabase extends AndroidTestCase {
	private Dao<GameEntity, Integer> dao;
	private DatabaseHelper databaseHelper;

	@Override
	protected void setUp() throws Exception {
		super.setUp();
		databaseHelper = OpenHelperManager.getHelper(getContext(),
				DatabaseHelper.class);
		dao = databaseHelper.getDao(GameEntity.class);
	}

	@Override
	protected void tearDown() throws Exception {
		// Releasing balances the getHelper call in setUp, so the helper can close once no user
		// holds it.
		OpenHelperManager.releaseHelper();
		super.tearDown();
	}

	public void testCreate() throws Exception {
		GameEntity entity = new GameEntity();
		entity.setId("1234");
		entity.setS_DownNum(10);
		entity.setS_FilePath("1234");
		entity.setS_FileSize("3M");
		entity.setS_Name("name");
		entity.setS_PageUrl("http://");
		entity.setS_Pic("http://");
		entity.setS_Version("1.0.0");
		// All ten calls use the same id, so they leave a single row.
		for (int i = 0; i < 10; i++) {
			dao.createOrUpdate(entity);
		}

	}

	public void testQuery() throws Exception {
		List<GameEntity> entities = dao.queryForAll();
		for (GameEntity entity : entities) {
			Trace.d(entity.toString());
		}
	}

	public void testDelete() throws Exception {
		dao.delete(new GameEntity("1234"));
	}
}
