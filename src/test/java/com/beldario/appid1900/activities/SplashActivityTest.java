/*
 * Launches SplashActivity in three situations and checks where it sends the user. On a first
 * launch it opens StartActivity and starts ConfigService, whose run saves the config and schedules
 * an alarm. With installed data it opens the map and starts only a silent NewMapOrDbService check.
 * A geo link opens the map when its point lies inside the map's borders and the store listing
 * otherwise. TestHost.awaitNextActivity returns the activity the splash starts next.
 */
package com.beldario.appid1900.activities;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.beldario.appid1900.TestHost;
import com.beldario.appid1900.notifications.NewMapOrDbService;
import com.beldario.appid1900.services.ConfigService;
import com.beldario.appid1900.start.StartActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Test
    public void firstLaunchOpensStartScreen() throws Exception {
        Application app = TestHost.app();
        // The package manager's launch intent is what the launcher sends, so the splash takes its
        // normal start path.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();

        Intent next = TestHost.awaitNextActivity();

        assertEquals(StartActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("is_need_easymap_activity", false));
        // The splash only starts the service. Its work is then run directly via handleIntent,
        // after TestHost.server() has been called, and must leave config2_1900.json non-empty and
        // an alarm scheduled.
        Intent config = shadowOf(app).getNextStartedService();
        assertEquals(ConfigService.class.getName(), config.getComponent().getClassName());
        // the config is saved when the service's work is done
        TestHost.server();
        Robolectric.buildIntentService(ConfigService.class, config).create().handleIntent();
        assertTrue(new File(app.getFilesDir(), "config2_1900.json").length() > 0);
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        assertNotNull(shadowOf(alarms).getNextScheduledAlarm());
        // The splash finishes itself once it has handed over to the next screen.
        assertTrue(splash.isFinishing());
    }

    @Test
    public void installedDataOpensMapScreen() throws Exception {
        TestHost.installData();
        Application app = TestHost.app();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Robolectric.buildActivity(SplashActivity.class, launch).setup();

        Intent next = TestHost.awaitNextActivity();

        assertEquals(SearchGlActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("is_need_start_activity", false));
        // only the update check runs, silently; the config and the alarm were set up on first run
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(NewMapOrDbService.class.getName(), service.getComponent().getClassName());
        // show_notifications defaults to true here, so reading false proves the splash set it
        // explicitly. The following null shows that no other service was started.
        assertFalse(service.getBooleanExtra("show_notifications", true));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void geoLinkOpensMapInsideBordersElseStore() throws Exception {
        TestHost.installData();
        // The geo URI gives the point, a label in parentheses after the q coordinates and z=17,
        // which the map intent carries as latitude, longitude, label "Museum" and zoom 17.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:52.5161,13.4046?q=52.5161,13.4046(Museum)&z=17"));
        Robolectric.buildActivity(SplashActivity.class, link).setup();

        Intent map = TestHost.awaitNextActivity();

        assertEquals(SearchGlActivity.class.getName(), map.getComponent().getClassName());
        assertEquals(52.5161, map.getDoubleExtra("latitude", 0), 1e-9);
        assertEquals(13.4046, map.getDoubleExtra("longitude", 0), 1e-9);
        assertEquals(17, map.getIntExtra("zoom", 0));
        assertEquals("Museum", map.getStringExtra("label"));

        link = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:48.8566,2.3522"));
        Robolectric.buildActivity(SplashActivity.class, link).setup();

        Intent store = TestHost.awaitNextActivity();

        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getDataString().startsWith("market://details?id="));
    }
}
