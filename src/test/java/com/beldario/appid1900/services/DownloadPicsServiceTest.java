/*
 * Checks that showing a map list's places starts a thumbnail download for their server ids.
 * Running the service saves each picture as <id>.jpg under the data folder's pics/1900 directory,
 * alongside a .nomedia file. A later run keeps pictures already on disk and saves nothing for an
 * id with no picture.
 */
package com.beldario.appid1900.services;

import android.app.Application;
import android.content.Intent;

import com.beldario.appid1900.TestHost;
import com.beldario.appid1900.activities.SearchGlActivity;
import com.beldario.appid1900.helper.Helper;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DownloadPicsServiceTest {

    @Test
    public void placesShownGetTheirThumbnailsOnce() throws Exception {
        TestHost.installData();
        Application app = TestHost.app();
        // Only create() runs, which is enough for showMapPlaces to queue the service start.
        SearchGlActivity map = Robolectric.buildActivity(SearchGlActivity.class).create().get();

        // the catalog opens the map list "Museums"
        map.showMapPlaces("11");

        Intent pics = startedService(app);
        assertEquals(Arrays.asList("1001", "1002"), pics.getStringArrayListExtra("server_ids"));
        Robolectric.buildIntentService(DownloadPicsService.class, pics).create().handleIntent();
        File dir = new File(new Helper(app).getMobotexFolder() + "pics/1900");
        // The first two bytes, 0xFF and 0xD8, are the JPEG start-of-image marker, so a real image
        // was written.
        byte[] jpeg = FileUtils.readFileToByteArray(new File(dir, "1002.jpg"));
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
        assertTrue(new File(dir, ".nomedia").exists());

        // a thumbnail already saved is not fetched again; one the server lacks is not saved
        FileUtils.writeStringToFile(new File(dir, "1001.jpg"), "kept");
        // Reuses the intent with 1001, whose file now holds plain text, and 999, which the service
        // must not save.
        pics.putStringArrayListExtra("server_ids", new ArrayList<>(Arrays.asList("1001", "999")));
        Robolectric.buildIntentService(DownloadPicsService.class, pics).create().handleIntent();
        assertEquals("kept", FileUtils.readFileToString(new File(dir, "1001.jpg")));
        assertFalse(new File(dir, "999.jpg").exists());
    }

    private static Intent startedService(Application app) {
        Intent intent;
        // Drains the started-service queue, skipping other services, and fails if
        // DownloadPicsService was never started.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent() != null && DownloadPicsService.class.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        throw new AssertionError("DownloadPicsService not started");
    }
}
