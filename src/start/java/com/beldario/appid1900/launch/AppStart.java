/*
 * A JUnit test that main runs. It starts the stub server, prepares the device and shows the
 * launcher activity. It then loops, showing each activity the app starts; otherwise it runs
 * started IntentServices, completes DownloadManager requests and idles the main looper. This goes
 * on until SearchGlActivity appears or two minutes pass. Across loop passes it keeps app, set
 * once, and the set of delivered download ids, so each request is fetched and announced once.
 */
package com.beldario.appid1900.launch;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.vending.billing.BillingServiceStandIn;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

import stubserver.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (not a test): starts the local server stand-in, launches the manifest's
 * launcher activity in Robolectric and follows the user's path from screen to screen, playing the
 * host's part where Robolectric doesn't (mounted storage, permission grants, Play's delivery of
 * the OBB file, DownloadManager's downloads, the billing service, a location fix). It prints each
 * screen's visible texts and saves a PNG of each in target/start/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    /**
     * POST_NOTIFICATIONS is a runtime permission from API 33; with all four granted up front,
     * permission checks pass, and any request an activity still makes is answered in show.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.POST_NOTIFICATIONS};

    /**
     * deliverDownloads runs on every loop pass; without this set it would copy and broadcast each
     * request again.
     */
    private final Set<Long> delivered = new HashSet<>();
    private Application app;

    public static void main(String[] args) {
        // JUnitCore honours the class's @RunWith, so even when started from main the test runs
        // under RobolectricTestRunner with its Android environment.
        Result result = new JUnitCore().run(AppStart.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // Exit code 0 only when the test method ended without an exception or a failed assertion.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        StubServer server = new StubServer();
        // The server listens on port 80, and the finally block stops it even when the walk throws.
        server.start(80);
        try {
            app = RuntimeEnvironment.getApplication();
            setUpHost(server);
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Activity screen = show(launch);
            // Two minutes of wall time bound the walk; reaching the limit doesn't fail the test,
            // and the printed last screen shows where the walk stopped.
            long end = System.currentTimeMillis() + 120000;
            while (System.currentTimeMillis() < end && !screen.getClass().getSimpleName().equals("SearchGlActivity")) {
                // Launched activities come first: continue skips the sleep, so a chain of launches
                // is shown without waiting.
                Intent next = shadowOf(app).getNextStartedActivity();
                if (next != null) {
                    screen = show(next);
                    continue;
                }
                // Each pass runs queued services, completes downloads and drains the main looper;
                // the sleep gives AsyncTask pool threads time to finish and post their results.
                runStartedServices();
                deliverDownloads();
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
            // the user closes the greeting (promo pop-up or rating prompt) to see the map
            View close = screen.findViewById(com.beldario.appid1900.R.id.new_popup_close);
            // The promo pop-up's close button is tried first, then the rating prompt's later
            // button; if neither exists, the screen is left as it is.
            if (close == null) {
                close = screen.findViewById(com.beldario.appid1900.R.id.set_mark_later);
            }
            if (close != null) {
                close.performClick();
                shadowOf(Looper.getMainLooper()).idle();
                System.out.println("== " + screen.getClass().getSimpleName() + " (greeting closed)");
                printTexts(screen.getWindow().getDecorView());
                // The file name is the same as the screen's first PNG, so this image replaces that
                // one.
                savePng(screen.getWindow().getDecorView(), screen.getClass().getSimpleName());
            }
            System.out.println("Last screen: " + screen.getClass().getSimpleName());
        } finally {
            server.stop();
        }
    }

    /**
     * What a device has before the app starts: mounted storage with free space, the granted
     * permissions, the OBB file Play delivers, the billing service and a location fix.
     */
    private void setUpHost(StubServer server) throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File storage = Environment.getExternalStorageDirectory();
        // 1 << 20 = 1,048,576 blocks in all and 1 << 19 = 524,288 free and available, half the
        // volume, so free-space checks pass.
        ShadowStatFs.registerStats(storage, 1 << 20, 1 << 19, 1 << 19);
        shadowOf(app).grantPermissions(PERMISSIONS);
        // Play places expansion files in Android/obb/<package>/ on external storage, so the app
        // finds the server's OBB file where a device would have it.
        File obb = new File(storage, "Android/obb/" + app.getPackageName() + "/" + StubServer.OBB_NAME);
        obb.getParentFile().mkdirs();
        copy(server.getObbFile().toURI().toURL(), obb);

        // The billing bind action with Play's package makes this the intent in-app billing binds;
        // Robolectric then answers it with BillingServiceStandIn's binder.
        Intent billing = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(billing,
                new ComponentName(app, BillingServiceStandIn.class),
                Robolectric.setupService(BillingServiceStandIn.class).onBind(billing));

        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(52.516);
        location.setLongitude(13.405);
        location.setAccuracy(10);
        // A 10 m accuracy and a current timestamp make a fresh, precise fix; simulateLocation then
        // reports it as the GPS provider's last known location.
        location.setTime(System.currentTimeMillis());
        LocationManager locationManager = (LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).simulateLocation(location);
    }

    @SuppressWarnings("unchecked")
    private Activity show(Intent intent) throws Exception {
        // The class is loaded by the name in the intent's component, so only intents that name a
        // component can be shown.
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup() runs create, start, post-create and resume and makes the window visible, so the
        // views get a size for the PNG.
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        // Only the last permission request is answered, with every permission granted, as a user
        // would on the system dialog.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request != null) {
            int[] granted = new int[request.requestedPermissions.length];
            for (int i = 0; i < granted.length; i++) {
                granted[i] = PackageManager.PERMISSION_GRANTED;
            }
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        }
        // Idling lets work posted by the grant or by resume finish before the texts are read.
        shadowOf(Looper.getMainLooper()).idle();
        String name = type.getSimpleName();
        System.out.println("== " + name);
        printTexts(activity.getWindow().getDecorView());
        savePng(activity.getWindow().getDecorView(), name);
        return activity;
    }

    private void printTexts(View view) {
        // A hidden view's whole subtree is skipped, so only what a user would see is printed, in
        // depth-first order.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }

    private void savePng(View root, String name) throws Exception {
        // A root that wasn't laid out has zero size, and createBitmap rejects zero dimensions.
        if (root.getWidth() == 0 || root.getHeight() == 0) {
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/start");
        dir.mkdirs();
        try (OutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            // PNG is lossless, so the quality value 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @SuppressWarnings("unchecked")
    private void runStartedServices() throws Exception {
        Intent intent;
        // Drains the queue of started services; only IntentService subclasses are run,
        // synchronously through handleIntent, while the others are printed but not started.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            System.out.println("   service " + type.getSimpleName());
            if (IntentService.class.isAssignableFrom(type)) {
                Robolectric.buildIntentService((Class<? extends IntentService>) type, intent).create().handleIntent();
            }
        }
    }

    /**
     * DownloadManager's part: fetches each enqueued URL into its destination, marks it complete
     * and sends the completion broadcast.
     */
    private void deliverDownloads() throws Exception {
        DownloadManager manager = (DownloadManager) app.getSystemService(android.content.Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager shadow = shadowOf(manager);
        // The loop takes ids from 0 up to the request count; an id with no request, or one already
        // in delivered, is skipped.
        for (long id = 0; id < shadow.getRequestCount(); id++) {
            DownloadManager.Request request = shadow.getRequest(id);
            if (request == null || delivered.contains(id)) {
                continue;
            }
            delivered.add(id);
            // The file goes where the app asked DownloadManager to put it, fetched from the
            // request's URI.
            File target = new File(shadowOf(request).getDestination().getPath());
            target.getParentFile().mkdirs();
            long size = copy(new URL(shadowOf(request).getUri().toString()), target);
            // Size, bytes so far and a successful status let a query on the manager report the
            // download as finished when the broadcast arrives.
            shadowOf(request).setTotalSize(size);
            shadowOf(request).setBytesSoFar(size);
            shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
            System.out.println("   downloaded " + target.getName());
            // BaseActivity's receiver compares this id with the database download's enqueue id.
            app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                    .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        }
    }

    /**
     * Returns the number of bytes copied, used as the download's size; read returns -1 only at end
     * of stream and never 0 for this non-empty buffer, so > 0 stops the loop only at the end.
     */
    private static long copy(URL from, File to) throws Exception {
        long size = 0;
        try (InputStream in = from.openStream(); OutputStream out = new FileOutputStream(to)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
                size += n;
            }
        }
        return size;
    }
}
