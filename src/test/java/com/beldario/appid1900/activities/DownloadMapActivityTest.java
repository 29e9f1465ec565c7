/*
 * Robolectric tests for the map download screen: an update started from a notification that
 * downloads and unpacks the map, stopping a running download by tapping its button again, and
 * declining both the no-Wi-Fi and the no-space dialogs. The tests share one preferences manager
 * over the app context. From it they read the download ids that the screen stores under
 * "download_helper_enqueue_*" keys. DownloadManager is reached only through Robolectric's shadow,
 * so deliverDownload does the system's part itself. answer checks the latest dialog's message,
 * presses a button and drains the main looper so the click's effects land before the next
 * assertion.
 */
package com.beldario.appid1900.activities;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.widget.TextView;

import com.beldario.appid1900.R;
import com.beldario.appid1900.TestHost;
import com.beldario.appid1900.helper.Helper;
import com.beldario.appid1900.helper.MyPreferencesManager;
import com.beldario.appid1900.notifications.NewMapOrDbService;
import com.beldario.appid1900.preferences.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DownloadMapActivityTest {

    /**
     * Application context from TestHost; every system service and preference in these tests is
     * reached through it.
     */
    private final Context app = TestHost.app();
    private final MyPreferencesManager preferences = new MyPreferencesManager(app);
    /**
     * Public Downloads directory, where the first test plants a stale zip with the same name as
     * the download.
     */
    private final File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

    @Test
    public void updateFromNotificationDownloadsAndUnzipsMap() throws Exception {
        TestHost.device();
        TestHost.server();
        // Runs the update-check service once, synchronously; its notification with id 1 carries
        // the intent that opens SettingsActivity.
        Robolectric.buildIntentService(NewMapOrDbService.class, new Intent(app, NewMapOrDbService.class))
                .create().handleIntent();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Unwraps the notification's PendingIntent to get the intent a tap on it would launch.
        Intent fromNotification = shadowOf(shadowOf(notifications).getNotification(1).contentIntent).getSavedIntent();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, fromNotification).setup().get();
        assertEquals(app.getString(R.string.settings_update_available),
                ((TextView) settings.findViewById(R.id.settings_update_text)).getText().toString());
        settings.findViewById(R.id.settings_update_btn).performClick();
        // The update button starts DownloadMapActivity, so the screen is built from the intent
        // that settings recorded as started.
        DownloadMapActivity activity = Robolectric.buildActivity(DownloadMapActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup().get();

        // Leftover file with the download's name; the screen must delete it before enqueueing,
        // which the check after the tap confirms.
        File stale = new File(downloads, "offlineMap1900.zip");
        stale.getParentFile().mkdirs();
        assertTrue(stale.createNewFile());
        activity.findViewById(R.id.download_map_vector_btn).performClick();
        // no Wi-Fi: the user downloads anyway
        answer(app.getString(R.string.default_no_wifi), DialogInterface.BUTTON_POSITIVE);
        assertFalse(stale.exists());
        // Reads back the id the screen enqueued and completes that download. Because the user
        // chose to download without Wi-Fi, the request must not be limited to Wi-Fi.
        DownloadManager.Request request = deliverDownload(preferences.loadLongPreferences("download_helper_enqueue_vector"));
        assertNotEquals(DownloadManager.Request.NETWORK_WIFI, shadowOf(request).getAllowedNetworkTypes());

        // After completion the zip in the getMobotexFolder folder must be unpacked into
        // offlineMap1900-gh and then removed; idleUntil keeps running the looper until both are
        // true.
        final File map = new File(new Helper(app).getMobotexFolder() + "offlineMap1900-gh/offlineMap1900.map");
        final File zip = new File(new Helper(app).getMobotexFolder() + "offlineMap1900.zip");
        TestHost.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return map.isFile() && !zip.exists();
            }
        });
        // The device's stored build date must now equal the server's, so the installed map is
        // recorded as current.
        assertEquals(preferences.loadStringPreferences("map_build_date_v3_server_1900"),
                preferences.loadStringPreferences("map_build_date_v3_device_1900"));
        assertTrue(activity.getCurrentState()[0]);
    }

    @Test
    public void tapOnRunningDownloadStopsIt() throws Exception {
        TestHost.device();
        // With Wi-Fi connected no dialog is answered, and the db request is enqueued limited to
        // Wi-Fi.
        wifiConnected();
        DownloadMapActivity activity = Robolectric.buildActivity(DownloadMapActivity.class).setup().get();
        activity.findViewById(R.id.download_map_db_btn).performClick();
        long id = preferences.loadLongPreferences("download_helper_enqueue_db");
        DownloadManager.Request request = downloadManager().getRequest(id);
        assertEquals(DownloadManager.Request.NETWORK_WIFI, shadowOf(request).getAllowedNetworkTypes());

        // A second tap while the download is still pending removes it from DownloadManager and
        // clears its status text.
        activity.findViewById(R.id.download_map_db_btn).performClick();

        assertNull(downloadManager().getRequest(id));
        assertEquals("", ((TextView) activity.findViewById(R.id.download_map_db_text)).getText().toString());
    }

    @Test
    public void noWifiAndNoSpaceAnswersDownloadNothing() throws Exception {
        TestHost.device();
        // Registers 1 available block out of 100 for external storage, which the dialog below
        // shows as 0 Mb free.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 1, 1);
        // A map size of 1048576 bytes (1 MB) leads to the 2.00 Mb requirement expected in the
        // no-space message.
        preferences.saveStringPreferences("offline_map_file_size_v3", "1048576");
        DownloadMapActivity activity = Robolectric.buildActivity(DownloadMapActivity.class).setup().get();

        activity.findViewById(R.id.download_map_vector_btn).performClick();
        // The first round declines at the no-Wi-Fi dialog. The second accepts it and then meets
        // the no-space dialog.
        answer(app.getString(R.string.default_no_wifi), DialogInterface.BUTTON_NEGATIVE);
        activity.findViewById(R.id.download_map_vector_btn).performClick();
        answer(app.getString(R.string.default_no_wifi), DialogInterface.BUTTON_POSITIVE);
        answer(app.getString(R.string.map_no_space_1) + "2.00 Mb, " + app.getString(R.string.map_no_space_2) + "0 Mb",
                DialogInterface.BUTTON_POSITIVE);

        // Neither path may reach DownloadManager.
        assertEquals(0, downloadManager().getRequestCount());
    }

    /** Checks the dialog the app shows and presses one of its buttons. */
    private static void answer(String message, int button) {
        // getLatestDialog returns the most recently created dialog, so isShowing rejects one that
        // was already dismissed.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        dialog.getButton(button).performClick();
        // Button handlers may post work, and idling the main looper runs it before the caller
        // asserts.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private ShadowDownloadManager downloadManager() {
        return shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
    }

    private void wifiConnected() {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** DownloadManager's part, as the start command plays it: fetch, mark complete, broadcast. */
    private DownloadManager.Request deliverDownload(long id) throws Exception {
        DownloadManager.Request request = downloadManager().getRequest(id);
        // The request's destination URI path is the local target. The URL's body is copied into
        // it, and the copied byte count becomes the request's total size.
        File target = new File(shadowOf(request).getDestination().getPath());
        try (InputStream in = new URL(shadowOf(request).getUri().toString()).openStream();
             OutputStream out = new FileOutputStream(target)) {
            shadowOf(request).setTotalSize(org.apache.commons.io.IOUtils.copyLarge(in, out));
        }
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // The completion broadcast carries the id, matching what DownloadManager sends when a
        // download finishes.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        return request;
    }
}
