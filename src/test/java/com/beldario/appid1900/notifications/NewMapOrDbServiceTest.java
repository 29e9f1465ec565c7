/*
 * Runs the new-map-or-database check synchronously and compares the server build dates the service
 * stores with those saved for the device. It expects a notice about a newer map or a newer
 * database, and nothing when both dates match or when the intent turns notifications off. The
 * notice opens SettingsActivity, flagged as coming from the service.
 */
package com.beldario.appid1900.notifications;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.beldario.appid1900.R;
import com.beldario.appid1900.TestHost;
import com.beldario.appid1900.helper.MyPreferencesManager;
import com.beldario.appid1900.preferences.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NewMapOrDbServiceTest {

    @Test
    public void newMapOrDatabaseNoticeFromServerDates() throws Exception {
        TestHost.installData();
        Application app = TestHost.app();
        MyPreferencesManager preferences = new MyPreferencesManager(app);
        // the server's dates come with the service's request
        preferences.saveStringPreferences("map_build_date_v3_server_1900", "");
        preferences.saveStringPreferences("db_build_date_server_1900", "");
        preferences.saveStringPreferences("map_build_date_v3_device_1900", "2020-01-01");

        check(true);

        String mapDate = preferences.loadStringPreferences("map_build_date_v3_server_1900");
        String dbDate = preferences.loadStringPreferences("db_build_date_server_1900");
        assertEquals("2024-05-01", mapDate);
        Notification notice = TestHost.notification("channel_new");
        assertEquals(app.getString(R.string.new_offline_map_is_available), notice.extras.getString(Notification.EXTRA_TITLE));
        Intent settings = shadowOf(notice.contentIntent).getSavedIntent();
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        assertTrue(settings.getBooleanExtra("is_from_service", false));

        // the map is current, the database is older
        preferences.saveStringPreferences("map_build_date_v3_device_1900", mapDate);
        preferences.saveStringPreferences("db_build_date_device_1900", "2020-01-02");
        check(true);
        notice = TestHost.notification("channel_new");
        assertEquals(app.getString(R.string.new_version_db_is_available), notice.extras.getString(Notification.EXTRA_TITLE));

        // at launch the check is silent
        check(false);
        assertNull(TestHost.notification("channel_new"));

        // both are current
        preferences.saveStringPreferences("db_build_date_device_1900", dbDate);
        check(true);
        assertNull(TestHost.notification("channel_new"));
    }

    private static void check(boolean showNotifications) {
        ((NotificationManager) TestHost.app().getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        Intent intent = new Intent(TestHost.app(), NewMapOrDbService.class).putExtra("show_notifications", showNotifications);
        Robolectric.buildIntentService(NewMapOrDbService.class, intent).create().handleIntent();
    }
}
