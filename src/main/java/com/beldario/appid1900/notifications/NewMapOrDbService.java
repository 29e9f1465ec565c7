/*
 * Checks in the background for newer offline map or database data. When the internet is available,
 * it fetches the center-menu URL for the app id and passes the parsed JSON to RegionLoader. It
 * then compares the server and device build dates stored in preferences and posts an update
 * notification when they differ. Without internet, nothing is fetched or compared. Callers can
 * pass the show_notifications extra as false to run the check silently.
 */
package com.beldario.appid1900.notifications;

import android.app.IntentService;
import android.app.Notification;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.beldario.appid1900.R;
import com.beldario.appid1900.activities.SplashActivity;
import com.beldario.appid1900.helper.FlurryUtil;
import com.beldario.appid1900.helper.Helper;
import com.beldario.appid1900.helper.MyPreferencesManager;
import com.beldario.appid1900.helper.NotificationHelper;
import com.beldario.appid1900.helper.Settings;
import com.beldario.appid1900.preferences.SettingsActivity;
import com.beldario.appid1900.start.RegionLoader;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

import org.json.simple.JSONObject;
import org.json.simple.parser.ParseException;
import org.json.simple.parser.JSONParser;

public class NewMapOrDbService extends IntentService {

    RegionLoader regionLoader;
    MyPreferencesManager preferences;
    private String appId;
    boolean showNotifications = true;
    private NotificationHelper notificationHelper;

    public NewMapOrDbService(){
        super("NewMapOrDbService");
        appId = "";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        notificationHelper = new NotificationHelper(this);
        // On Oreo and above this service is started with startForegroundService, so it must
        // promote itself with startForeground right away. The notification id 2 is fixed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent resultIntent = new Intent(this, SplashActivity.class);
            Notification notification = notificationHelper.getNotification(getString(R.string.app_name), "", resultIntent, "channel_info", "Info", 1);
            startForeground(2, notification);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The default is true, so a start intent with no extras, like the ones AlarmReceiver
        // sends, can show notifications.
        showNotifications = intent.getBooleanExtra("show_notifications", true);

        preferences = new MyPreferencesManager(this);
        appId = new Settings().getAppId(this);
        regionLoader = new RegionLoader(this, preferences, appId);
        Helper helper = new Helper(this);
        if(helper.isInternetAvailable()) {
            makeRequest(Settings.getCenterMenuUrl(appId));
        }
    }

    private void makeRequest(String URL) {
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder().url(URL).build();
        try {
            Response response = client.newCall(request).execute();
            // The body is read before the status check. An unsuccessful response is skipped
            // without any error report.
            String responseText = response.body().string();
            if(response.isSuccessful()){
                JSONParser parser = new JSONParser();
                Object parseObject = parser.parse(responseText);
                if (parseObject != null)
                    regionLoader.parseServerResponse((JSONObject) parseObject);
            }
        } catch (IOException e) {
            FlurryUtil.onError("NewMapOrDbService", "makeRequest IOException", e);
        } catch (ParseException e) {
            FlurryUtil.onError("NewMapOrDbService", "makeRequest ParseException", e);
        }
        // This runs after a success and after either caught failure, so a network or parse error
        // still leads to the build-date comparison.
        checkBuildDates();
    }

    /**
     * The map check comes first. A missing device map date, or one that differs from the server's,
     * triggers the map notification and skips the database check. Only when the map dates match
     * are the database dates compared in the same way. For example, matching map dates with an
     * empty device database date give the database notification, unless notifications are turned
     * off.
     */
    private void checkBuildDates() {
        String mapV3ServerBuildDate = preferences.loadStringPreferences("map_build_date_v3_server_" + appId);
        String mapV3DeviceBuildDate = preferences.loadStringPreferences("map_build_date_v3_device_" + appId);

        if(mapV3DeviceBuildDate.isEmpty() || !mapV3ServerBuildDate.equals(mapV3DeviceBuildDate)) {
            if(showNotifications)
                showUpdateNotification(getString(R.string.new_offline_map_is_available));
            return;
        } else {
            String DbServerBuildDate = preferences.loadStringPreferences("db_build_date_server_" + appId);
            String DbDeviceBuildDate = preferences.loadStringPreferences("db_build_date_device_" + appId);

            if(!DbDeviceBuildDate.isEmpty() && DbServerBuildDate.equals(DbDeviceBuildDate))
                return;

            if(!showNotifications)
                return;
            showUpdateNotification(getString(R.string.new_version_db_is_available));
        }

    }

    private void showUpdateNotification(String title) {
        Log.d("NewMapOrDbService", "showUpdateNotification");
        Intent resultIntent = new Intent(this, SettingsActivity.class);
        resultIntent.putExtra("is_from_service", true);


        int priority = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            priority = Notification.PRIORITY_MAX | Notification.PRIORITY_HIGH;

        notificationHelper.createNotification(
                title,
                getString(R.string.touch_to_renew),
                resultIntent,
                "channel_new",
                getString(R.string.new_offline_map_is_available),
                priority);
    }

}
