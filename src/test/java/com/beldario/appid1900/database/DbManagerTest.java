/*
 * Exercises the SQLite table wrappers against real database files. In the user database, the first
 * wrapper to open it builds its own table at version 5, and other tables appear only on an
 * explicit create. An older version 4 file is upgraded so it can take an app_id column. Content
 * databases opened by path are read as they are, and no table is built in them. A missing table or
 * a missing column reads as an empty result rather than an error.
 */
package com.beldario.appid1900.database;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.util.SparseArray;

import com.beldario.appid1900.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DbManagerTest {

    @Test
    public void userDatabaseCreatesOnlyTheFirstOpenersTable() {
        EasySearchHistoryTable history = new EasySearchHistoryTable(TestHost.app());
        assertTrue(history.isTableExistsWithoutCreating());
        // The history wrapper opens the file first here, so its table already exists and the file
        // is at version 5 before any create call.
        assertEquals(5, history.getVersion());
        history.closeDatabase();

        UserTable markers = new UserTable(TestHost.app());
        assertFalse(markers.isTableExistsWithoutCreating());
        // A missing table reads as empty.
        assertEquals(0, markers.select(new String[]{"name"}).size());
        // The table must be created before the insert; the select above ran against a table that
        // did not exist.
        markers.createTableIfNotExists();
        ContentValues place = new ContentValues();
        place.put("name", "City Museum");
        place.put("latitude", 52.5161);
        place.put("longitude", 13.4046);
        place.put("favorite", 1);
        assertTrue(markers.insert(place) > 0);
        // Filters with a bound argument: "favorite=?" with {"1"} matches the row saved with
        // favorite 1.
        SparseArray<HashMap<String, String>> favorites = markers.select(new String[]{"name"}, "favorite=?", new String[]{"1"});
        assertEquals("City Museum", favorites.get(0).get("name"));
        markers.closeDatabase();
    }

    @Test
    public void version4UserDatabaseGetsTheAppIdColumn() {
        File file = TestHost.app().getDatabasePath("user_db.sqlite");
        file.getParentFile().mkdirs();
        // Builds the file by hand as a version 4 user database whose markers table has no app_id
        // column, so the wrapper that opens it must upgrade it before the insert below can
        // succeed.
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        db.execSQL("CREATE TABLE markers (id INTEGER PRIMARY KEY AUTOINCREMENT, name NOT NULL, latitude FLOAT, longitude FLOAT)");
        db.setVersion(4);
        db.close();

        UserTable markers = new UserTable(TestHost.app());
        ContentValues place = new ContentValues();
        place.put("name", "City Museum");
        place.put("app_id", "1900");
        assertTrue(markers.insert(place) > 0);
        assertEquals("1900", markers.select(new String[]{"app_id"}).get(0).get("app_id"));
        markers.closeDatabase();
    }

    @Test
    public void contentDatabaseIsReadByPathAndNeverBuilt() {
        File file = new File(TestHost.app().getFilesDir(), "patch.obb");
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        db.execSQL("CREATE TABLE map_list_first (map_id INTEGER, map_name_en TEXT)");
        db.execSQL("INSERT INTO map_list_first VALUES (1, 'Sights'), (2, 'Food and drink')");
        db.setVersion(1);
        db.close();

        MapListFirst first = new MapListFirst(TestHost.app(), file.getPath());
        // Sorting by map_name_en ASC puts "Food and drink" before "Sights", so row 0 is map_id 2
        // even though that row was inserted second.
        SparseArray<HashMap<String, String>> rows = first.select(new String[]{"map_id", "map_name_en"}, "map_name_en ASC");
        assertEquals("2", rows.get(0).get("map_id"));
        // A column the file lacks reads as empty.
        assertEquals(0, first.select(new String[]{"map_name_xx"}).size());
        first.closeDatabase();

        // Only user_db.sqlite builds tables: a table the file lacks stays missing.
        MapList list = new MapList(TestHost.app(), file.getPath());
        assertFalse(list.isTableExists());
        assertFalse(list.isTableExistsWithoutCreating());
        list.closeDatabase();
    }
}
