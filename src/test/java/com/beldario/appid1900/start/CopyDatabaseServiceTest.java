/*
 * Drives CopyDatabaseService straight through its intent handler, with a new and an old hash as
 * extras, to check how it takes in a downloaded main.sqlite. Each test first installs the app data
 * through TestHost and then sets up the Downloads folder in one of three ways: a real database
 * file, nothing, or a folder in its place. After the handler runs, the tests read back the marker
 * table, the stored hash preference and the next started activity.
 */
package com.beldario.appid1900.start;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Environment;
import android.util.SparseArray;

import com.beldario.appid1900.TestHost;
import com.beldario.appid1900.activities.SearchGlActivity;
import com.beldario.appid1900.database.MarkersTable;
import com.beldario.appid1900.database.UserTable;
import com.beldario.appid1900.helper.MyPreferencesManager;
import com.beldario.appid1900.helper.Settings;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CopyDatabaseServiceTest {

    @Test
    public void updateKeepsTheUsersFavourites() throws Exception {
        TestHost.installData();
        Application app = TestHost.app();
        UserTable userTable = new UserTable(app);
        ContentValues favourite = new ContentValues();
        favourite.put("name", "Station Café");
        favourite.put("latitude", 52.5199);
        favourite.put("longitude", 13.4105);
        favourite.put("favorite", 1);
        favourite.put("server_id", 1006);
        // A favourite the user added; after the update it must be found again among the marker
        // rows with favorite=1.
        userTable.insert(favourite);
        userTable.closeDatabase();
        // The downloaded database is a copy of the stub server's main.sqlite, placed in the public
        // Downloads folder under the name the service is given.
        File download = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "main.sqlite");
        FileUtils.copyFile(TestHost.server().getSqliteFile(), download);

        // The two hashes differ, so this run is an update of an already installed database.
        handle("new-hash", "old-hash");

        // Opens the database under the file name Settings gives for this app, which is the file
        // the handler has just written.
        MarkersTable markers = new MarkersTable(app, new Settings().getDbFileName(app, "test"));
        SparseArray<HashMap<String, String>> rows = markers.select(new String[]{"server_id", "favorite"},
                "favorite=?", new String[]{"1"});
        markers.closeDatabase();
        // Exactly one favourite is left, the one inserted above; its server_id 1006 comes back as
        // the text "1006" in the row map.
        assertEquals(1, rows.size());
        assertEquals("1006", rows.get(0).get("server_id"));
        assertEquals("new-hash", new MyPreferencesManager(app).loadStringPreferences("sqlite_hash_1900"));
        // The handler deletes the download once it has copied it.
        assertFalse(download.exists());
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(SearchGlActivity.class.getName(), next.getComponent().getClassName());
        // is_old_from_start marks the update path, unlike the is_new_from_start extra checked in
        // StartActivityTest.
        assertTrue(next.getBooleanExtra("is_old_from_start", false));
    }

    @Test
    public void withoutDownloadOpensMapScreenOnce() throws Exception {
        TestHost.installData();
        Application app = TestHost.app();
        String hash = new MyPreferencesManager(app).loadStringPreferences("sqlite_hash_1900");

        // Downloads holds no main.sqlite, so nothing is copied, but the map screen still opens.
        handle("new-hash", hash);

        assertEquals(SearchGlActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // A second started activity would show up here, so the map screen must open only once.
        assertNull(shadowOf(app).getNextStartedActivity());
        // No new database arrived, so the stored hash keeps its old value.
        assertEquals(hash, new MyPreferencesManager(app).loadStringPreferences("sqlite_hash_1900"));
    }

    @Test
    public void failedCopyKeepsTheUpdateDue() throws Exception {
        TestHost.installData();
        Application app = TestHost.app();
        MyPreferencesManager preferences = new MyPreferencesManager(app);
        String hash = preferences.loadStringPreferences("sqlite_hash_1900");
        // Sets the update as pending so the test can check that a failed copy leaves the flag set.
        preferences.saveIntPreferences("is_db_need_update", 1);
        // a folder in place of the downloaded file: it can be read as a folder, not copied
        new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "main.sqlite").mkdirs();

        handle("new-hash", hash);

        assertEquals(hash, preferences.loadStringPreferences("sqlite_hash_1900"));
        // With the flag still 1 and the hash unchanged, the update is still recorded as due.
        assertEquals(1, preferences.loadIntPreferences("is_db_need_update"));
    }

    /**
     * Puts both hashes into the intent as extras and runs the handler once on the test thread, as
     * Robolectric's IntentService controller does.
     */
    private static void handle(String newHash, String oldHash) {
        Intent intent = new Intent(TestHost.app(), CopyDatabaseService.class)
                .putExtra("newHash", newHash).putExtra("oldHash", oldHash);
        Robolectric.buildIntentService(CopyDatabaseService.class, intent).create().handleIntent();
    }
}
