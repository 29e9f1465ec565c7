/*
 * Each time it is started, fetches three JSON documents in turn and saves each as a file in the
 * app's private files directory. Two are relation lists tagged with the device language, and one
 * is the config for the current app id. Every request runs synchronously on the service's worker
 * thread. A network failure is only logged, and a reply without success status is closed without
 * writing, so any earlier file of that name stays as it was.
 */
package com.beldario.appid1900.services;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.beldario.appid1900.helper.Settings;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;

public class BinderService extends IntentService {

    public BinderService() {
        super("BinderService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // The language code of the default locale, such as "en", becomes the lang query parameter,
        // so the relation lists follow the device language.
        downloadFile("http://mt.appdata.example/appsRelations/api/getList/module/35561/v/1/?lang=" + Locale.getDefault().getLanguage(), "relations.json");
        downloadFile("http://api.mt.appdata.example/api.php?action=getRelation&relationVersion=3&lang=" + Locale.getDefault().getLanguage(), "relations2.json");
        final String appId = new Settings().getAppId(this);
        // The file name carries the app id, so app id 1900 gives config2_1900.json, the same name
        // ConfigService writes.
        downloadFile("http://mt.appdata.example/api/GetDetailsJ?appId=" + appId + "&v=2", "config2_" + appId + ".json");
    }

    private void downloadFile(String url, final String fileName) {
        Log.d("BinderService", "url: " + url);

        OkHttpClient client = new OkHttpClient();

        Request request = new Request.Builder().url(url).build();
        // Only the connect timeout is set here, to 20 seconds; read and write timeouts keep the
        // client's defaults.
        client.setConnectTimeout(20, TimeUnit.SECONDS);
        Callback callback = new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                Log.e("BinderService", "Can't download file");
            }

            @Override
            public void onResponse(Response response) throws IOException {
                if (response.isSuccessful()) {
                    // string() reads the whole reply into memory and closes the body, so no
                    // separate close is needed on this path.
                    String strJson = response.body().string();
                    String fileDir = getFilesDir().getAbsolutePath() + "/" + fileName;
                    File file = new File(fileDir);
                    try {
                        // An existing file of this name is overwritten, so the newest successful
                        // download replaces the older copy.
                        FileUtils.writeStringToFile(file, strJson);
                    } catch (IOException ex) {
                        Toast.makeText(BinderService.this, "Can't write to files directory", Toast.LENGTH_LONG).show();
                    }
                } else {
                    // The body is closed unread so the connection is released even though nothing
                    // is saved.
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
