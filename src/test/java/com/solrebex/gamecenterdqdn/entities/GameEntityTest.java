/*
 * Checks that GameEntity reads one JSON object from a stream that is already inside an array, and
 * that its OrmLite table keys rows by id. The first test feeds two objects to the same entity so
 * the second read overwrites the first. The second test runs create, createOrUpdate, queryForId
 * and delete through a Dao from the shared DatabaseHelper. It releases the helper in finally to
 * pair with getHelper.
 */
package com.solrebex.gamecenterdqdn.entities;

import static org.junit.Assert.*;

import com.google.gson.stream.JsonReader;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.solrebex.gamecenterdqdn.db.DatabaseHelper;

import java.io.StringReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** GameEntity's JSON rules and its OrmLite table. */
@RunWith(RobolectricTestRunner.class)
public class GameEntityTest {

    @Test
    public void readsJsonIgnoringCaseDecodingAndSkippingUnknownKeys() throws Exception {
        // The second object mixes key case ("ID", "s_pic"), puts nested objects and arrays under
        // unknown keys, encodes values, and sends null for S_Version, so each reading rule is
        // exercised in one pass.
        JsonReader reader = new JsonReader(new StringReader("["
                + "{\"id\":\"7\",\"S_Version\":\"1.0\",\"S_NAME\":\"old\"},"
                + "{\"ID\":\"8\",\"extra\":{\"a\":[1,{\"b\":null}]},\"S_NAME\":\"A%2BB+C\","
                + "\"s_pic\":\"http%3A%2F%2Fh%2Fi.png\",\"S_Version\":null,\"tags\":[\"x\"],"
                + "\"s_downnum\":12,\"S_FileSize\":\"3M\",\"S_FilePath\":\"http%3A%2F%2Fh%2Fg.zip\"}]"));
        GameEntity e = new GameEntity();
        reader.beginArray();
        e.readFromJson(null, reader);
        e.readFromJson(null, reader);
        // endArray only succeeds if each readFromJson call consumed its whole object, including
        // the skipped nested values.
        reader.endArray();
        assertEquals("8", e.getId());
        // "A%2BB+C" becomes "A+B C": %2B decodes to a plus, and a literal plus decodes to a space,
        // as in form URL decoding.
        assertEquals("A+B C", e.getS_Name());
        assertEquals("http://h/i.png", e.getS_Pic());
        // "1.0" comes from the first object, so a JSON null in the second one leaves the earlier
        // value in place instead of clearing it.
        assertEquals("1.0", e.getS_Version());
        assertEquals(12, e.getS_DownNum());
        assertEquals("3M", e.getS_FileSize());
        assertEquals("http://h/g.zip", e.getS_FilePath());
    }

    @Test
    public void databaseCreatesUpdatesAndDeletesById() throws Exception {
        DatabaseHelper helper = OpenHelperManager.getHelper(RuntimeEnvironment.getApplication(), DatabaseHelper.class);
        try {
            Dao<GameEntity, String> dao = helper.getDao(GameEntity.class);
            assertEquals(1, dao.create(entity("1234", "name", "1.0")));
            dao.createOrUpdate(entity("1234", "first", "1.1"));
            dao.createOrUpdate(entity("1234", "second", "2.0"));
            // Both createOrUpdate calls reuse id "1234", so they update the one existing row
            // rather than adding more.
            assertEquals(1, dao.countOf());
            GameEntity row = dao.queryForId("1234");
            assertEquals("second", row.getS_Name());
            assertEquals("2.0", row.getS_Version());
            // An entity carrying only the id is enough to match and delete the row.
            assertEquals(1, dao.delete(new GameEntity("1234")));
            assertEquals(0, dao.countOf());
        } finally {
            OpenHelperManager.releaseHelper();
        }
    }

    /**
     * Only id, name and version vary between the rows built here; download count and size are
     * fixed.
     */
    private static GameEntity entity(String id, String name, String version) {
        GameEntity e = new GameEntity(id);
        e.setS_Name(name);
        e.setS_Version(version);
        e.setS_DownNum(10);
        e.setS_FileSize("3M");
        return e;
    }
}
