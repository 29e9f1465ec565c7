package com.beldario.appid1900;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.android.vending.billing.BillingServiceStandIn;
import com.beldario.appid1900.helper.Helper;
import com.beldario.appid1900.helper.MyPreferencesManager;
import com.beldario.appid1900.start.RegionLoader;
import com.beldario.appid1900.tools.StartHelper;

import org.apache.commons.io.FileUtils;
import org.json.simple.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.net.BindException;
import java.util.concurrent.Callable;

import stubserver.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part for the tests, as a device and the start command play it: mounted storage with
 * free space, granted permissions, the local server stand-in on port 80, the installed data.
 */
public final class TestHost {

    private static StubServer server;
    /**
     * This is kept apart from server so that a failed bind is retried on the next call.
     */
    private static boolean listening;

    private TestHost() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Mounted external storage with free space and the app's permissions granted. */
    public static void device() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // These are the same stats as the start command's: half of 1048576 blocks are free.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 19, 1 << 19);
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /**
     * The local server stand-in, started once per test JVM; while another test run's server holds
     * port 80, each call tries again, so the port is taken over when that run ends.
     */
    public static synchronized StubServer server() throws Exception {
        if (server == null) {
            server = new StubServer();
        }
        if (!listening) {
            try {
                // Only BindException is absorbed. Any other failure reaches the caller.
                server.start(80);
                listening = true;
            } catch (BindException e) {
                // another test run's server answers on port 80 for now
            }
        }
        return server;
    }

    /**
     * The state after a first install: the region's data from the server, the map unpacked from
     * the OBB file and the content database in place.
     */
    public static void installData() throws Exception {
        device();
        StubServer stub = server();
        MyPreferencesManager preferences = new MyPreferencesManager(app());
        RegionLoader loader = new RegionLoader(app(), preferences, "1900");
        loader.parseServerResponse((JSONObject) loader.loadRegion());
        StartHelper startHelper = new StartHelper(app(), "1900", preferences) {
            @Override
            public void updateZipStatus(String status) {
            }
        };
        File obb = new File(Environment.getExternalStorageDirectory(),
                "Android/obb/" + app().getPackageName() + "/" + StubServer.OBB_NAME);
        // The OBB file must be in place before copyMap, which unpacks the map from it.
        FileUtils.copyFile(stub.getObbFile(), obb);
        // The folder is created before unpacking.
        new File(new Helper(app()).getMobotexFolder()).mkdirs();
        startHelper.copyMap();
        FileUtils.copyFile(stub.getSqliteFile(), new File(startHelper.getObbDBPath()));
        // This stores the state CopyDatabaseService leaves: the installed hash equals the
        // server's.
        preferences.saveStringPreferences("sqlite_hash_1900", preferences.loadStringPreferences("sqlite_hash_server_1900"));
    }

    /** Binds the billing stand-in as Play would. */
    public static void bindBilling() {
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app(), BillingServiceStandIn.class),
                Robolectric.setupService(BillingServiceStandIn.class).onBind(intent));
    }

    /** The notification shown on the given channel, or null. */
    public static Notification notification(String channelId) {
        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            // The first notification on the channel is returned. One with a null channel never
            // matches.
            if (channelId.equals(notification.getChannelId())) {
                return notification;
            }
        }
        return null;
    }

    /** Idles the main looper until the condition holds (work on background threads included). */
    public static void idleUntil(Callable<Boolean> condition) throws Exception {
        // 600 rounds with 20 ms pauses give at least 12 s before the timeout.
        for (int i = 0; i < 600; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    /** Idles until the app starts an activity, and returns its intent. */
    public static Intent awaitNextActivity() throws Exception {
        // An array lets the anonymous Callable hand the intent back.
        final Intent[] next = new Intent[1];
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                next[0] = shadowOf(app()).getNextStartedActivity();
                return next[0] != null;
            }
        });
        return next[0];
    }
}
