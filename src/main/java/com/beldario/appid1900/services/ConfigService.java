/*
 * Downloads only the config JSON for the current app id and writes it under the same name and path
 * as BinderService's third download, so either service refreshes that file. On Android 8.0 and
 * later, onCreate puts the service in the foreground before onHandleIntent runs. Tapping the
 * notification opens SplashActivity. Network errors are dropped silently, and a reply without
 * success status is closed, leaving any saved config as it was.
 */
package com.beldario.appid1900.services;

import android.app.IntentService;
import android.app.Notification;
import android.content.Intent;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import com.beldario.appid1900.R;
import com.beldario.appid1900.activities.SplashActivity;
import com.beldario.appid1900.helper.NotificationHelper;
import com.beldario.appid1900.helper.Settings;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;

/**
 * Фоновый сервис, который закачивает файл конфигурации приложения для определенного appId.
 * На Android 8.0 и выше работает как Foreground Service.
 * <p/>
 * Сохраняет json в файл с именем config2_appId.json
 */
public class ConfigService extends IntentService {

    /**
     * Created in onCreate and used there only, to build the foreground notification.
     */
    private NotificationHelper notificationHelper;

    public ConfigService() {
        super("ConfigService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("ConfigService", "onCreate");

        notificationHelper = new NotificationHelper(this);
        // startForeground runs in onCreate, before the worker thread begins the download, so the
        // service is already in the foreground while the request is made.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent notificationIntent = new Intent(this, SplashActivity.class);

            // The title is the app name and the text is empty.
            Notification notification = notificationHelper.getNotification(getString(R.string.app_name),
                    "",
                    notificationIntent,
                    "channel_info",
                    "Info",
                    1);
            // Android rejects 0 as a foreground notification id, so a fixed non-zero id is used.
            final int NOTIFICATION_ID = 2;
            startForeground(NOTIFICATION_ID, notification);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d("ConfigService", "onHandleIntent");

        final String appId = new Settings().getAppId(this);
        downloadFile("http://mt.appdata.example/api/GetDetailsJ?appId=" + appId + "&v=2", "config2_" + appId + ".json");
    }

    private void downloadFile(String url, final String fileName) {
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder().url(url).build();
        // The connect timeout here is 15 seconds, shorter than the 20 seconds BinderService uses
        // for the same request.
        client.setConnectTimeout(15, TimeUnit.SECONDS);

        Callback callback = new Callback() {
            // Nothing is logged or shown on a network error; an earlier config file, if there is
            // one, stays in use.
            @Override
            public void onFailure(Request request, IOException e) {

            }

            @Override
            public void onResponse(Response response) throws IOException {
                if (response.isSuccessful()) {
                    // string() reads the full body into memory and closes it.
                    String strJson = response.body().string();
                    String fileDir = getFilesDir().getAbsolutePath() + "/" + fileName;
                    File file = new File(fileDir);
                    try {
                        // Overwrites any earlier config2 file for this app id.
                        FileUtils.writeStringToFile(file, strJson);
                    } catch (IOException ex) {
                        Toast.makeText(ConfigService.this, "Can't write to files directory", Toast.LENGTH_LONG).show();
                    }
                } else {
                    // Closing the unread body releases the connection when the server reports an
                    // error.
                    response.body().close();
                }
            }
        };
        // The reply is awaited here, so the service finishes its work inside onHandleIntent.
        try {
            callback.onResponse(client.newCall(request).execute());
        } catch (IOException e) {
            callback.onFailure(request, e);
        }
    }
}
