/*
 * Runs a first install from start to finish. StartActivity starts, BinderService writes the
 * relation and config files, a DownloadManager request for main.sqlite is answered by hand, and
 * CopyDatabaseService completes the install. Robolectric shadows take the place of the system: the
 * test takes each started service from the shadow application and runs it synchronously, and it
 * acts as DownloadManager by fetching the request's URI into the request's destination and
 * broadcasting completion. The final checks cover the map screen opened as a new install, the
 * stored hashes, the deleted download, the unpacked offline map and a patch OBB file.
 */
package com.beldario.appid1900.start;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.beldario.appid1900.TestHost;
import com.beldario.appid1900.activities.SearchGlActivity;
import com.beldario.appid1900.helper.Helper;
import com.beldario.appid1900.helper.MyPreferencesManager;
import com.beldario.appid1900.helper.Settings;
import com.beldario.appid1900.services.BinderService;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.URL;
import java.util.concurrent.Callable;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

    @Test
    public void firstInstallReceivesDataAndOpensMapScreen() throws Exception {
        Application app = TestHost.app();
        TestHost.device();
        StubServer server = TestHost.server();
        // Play delivers the OBB expansion file with the app
        File obb = new File(Environment.getExternalStorageDirectory(),
                "Android/obb/" + app.getPackageName() + "/" + StubServer.OBB_NAME);
        // The OBB is placed under Android/obb/<package>/ before the activity is set up, so it
        // already exists when start-up runs.
        FileUtils.copyFile(server.getObbFile(), obb);

        // setup() takes the activity through create, start and resume.
        Robolectric.buildActivity(StartActivity.class, new Intent().putExtra("is_need_easymap_activity", true)).setup();

        // the relations and the config are saved when BinderService's work is done
        Intent binder = shadowOf(app).getNextStartedService();
        assertEquals(BinderService.class.getName(), binder.getComponent().getClassName());
        // Robolectric only records started services and does not run them, so the test runs
        // BinderService itself.
        Robolectric.buildIntentService(BinderService.class, binder).create().handleIntent();
        for (String name : new String[]{"relations.json", "relations2.json", "config2_1900.json"}) {
            assertTrue(name, new File(app.getFilesDir(), name).length() > 0);
        }

        // DownloadManager's part: main.sqlite is fetched into its destination and reported complete
        final DownloadManager manager = (DownloadManager) app.getSystemService(Application.DOWNLOAD_SERVICE);
        // The test idles through TestHost until at least one download request has been queued.
        TestHost.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(manager).getRequestCount() > 0;
            }
        });
        DownloadManager.Request request = shadowOf(manager).getRequest(0);
        assertEquals(new Settings().getSqliteUrl(app), shadowOf(request).getUri().toString());
        File download = new File(shadowOf(request).getDestination().getPath());
        // Fetches the request's URI into the destination the app chose, as DownloadManager would.
        FileUtils.copyURLToFile(new URL(shadowOf(request).getUri().toString()), download);
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
        // Runs the queued broadcast so the app's completion receiver sees download id 0.
        shadowOf(Looper.getMainLooper()).idle();

        Intent copy = shadowOf(app).getNextStartedService();
        assertEquals(CopyDatabaseService.class.getName(), copy.getComponent().getClassName());
        // oldHash is empty because no database had been stored before this first install.
        assertEquals("", copy.getStringExtra("oldHash"));
        Robolectric.buildIntentService(CopyDatabaseService.class, copy).create().handleIntent();

        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(SearchGlActivity.class.getName(), next.getComponent().getClassName());
        // is_new_from_start marks the first-install path.
        assertTrue(next.getBooleanExtra("is_new_from_start", false));
        MyPreferencesManager preferences = new MyPreferencesManager(app);
        assertFalse(preferences.loadStringPreferences("sqlite_hash_1900").isEmpty());
        // The hash kept for the installed database equals the server hash stored earlier in the
        // same flow.
        assertEquals(preferences.loadStringPreferences("sqlite_hash_server_1900"), preferences.loadStringPreferences("sqlite_hash_1900"));
        assertFalse(download.exists());
        assertTrue(new File(new Helper(app).getMobotexFolder() + "offlineMap1900-gh/offlineMap1900.map").exists());
        // A patch OBB file is expected next to the main OBB.
        assertTrue(new File(obb.getParent(), "patch.173." + app.getPackageName() + ".obb").exists());
    }
}
