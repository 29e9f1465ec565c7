/*
 * Downloads a 204x204 preview picture for each server id in the "server_ids" extra into
 * pics/<appId>/ under the helper's app folder. Each picture is saved as <serverId>.jpg, and ids
 * whose file already exists are skipped. The folder gets a .nomedia marker first, so media
 * scanners leave these pictures out of galleries. Downloads run one after another on the worker
 * thread. The first error of any kind ends the whole run, and a later start resumes with the ids
 * that still have no file.
 */
package com.beldario.appid1900.services;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import okio.BufferedSink;
import okio.Okio;

import com.beldario.appid1900.helper.Helper;
import com.beldario.appid1900.helper.Settings;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Фоновый сервис, который закачивает все картинки в папку
 */
public class DownloadPicsService extends IntentService {

    public DownloadPicsService() {
        super("DownloadPicsService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d("DownloadPicsService", "onHandleIntent");

        // A null intent carries no id list, so nothing is done.
        if (intent == null) return;

        ArrayList<String> listServerIds = intent.getStringArrayListExtra("server_ids");
        OkHttpClient client = new OkHttpClient();

        String appId = new Settings().getAppId(this);

        // The directory must exist before addNoMediaFile writes its marker into it.
        File dir = new File(new Helper(this).getMobotexFolder() + "pics/" + appId + "/");
        if (!dir.exists()) {
            dir.mkdirs();
        }

        addNoMediaFile(appId);

        Log.d("DownloadPicsService", "Start download: " + listServerIds.size());
        for (String serverId : listServerIds) {
            try {
                File file = new File(dir, serverId + ".jpg");
                // An existing file counts as done, so a repeated start downloads only what is
                // still missing.
                if (file.exists()) {
                    continue;
                }
                String url = "http://mt.appdata.example/files/jsonsGuidePreview/" + appId + "/pics/" + serverId + "/204x204.jpg";
                Response response = client.newCall(new Request.Builder().url(url)
                        .build()).execute();
                // An error status, such as 404 for one id, closes the body and throws, which the
                // catch below turns into the end of the run.
                if (!response.isSuccessful()) {
                    response.body().close();
                    throw new IOException("HTTP " + response.code());
                }
                // Okio streams the body straight into the file instead of holding the whole
                // picture in memory.
                BufferedSink sink = Okio.buffer(Okio.sink(file));
                try {
                    sink.writeAll(response.body().source());
                } finally {
                    sink.close();
                    response.body().close();
                }
            } catch (Exception e) {
                Log.d("DownloadPicsService", "" + e.getMessage());
                // return, not continue: after one failure the remaining ids are not tried in this
                // run.
                return;
            }
        }
        Log.d("DownloadPicsService", "End download");
    }

    private void addNoMediaFile(String appId) {
        Log.d("DownloadPicsService", "addNoMediaFile");
        // The marker goes in the same per-app folder as the pictures.
        File nomediaFile = new File(new Helper(this).getMobotexFolder() + "pics/" + appId + "/.nomedia");
        if (!nomediaFile.exists()) {
            Log.d("DownloadPicsService", "Nomedia file NOT exist");
            try {
                FileOutputStream out = new FileOutputStream(nomediaFile);
                // The file is written empty; only its existence matters.
                out.write(new byte[0]);
                out.flush();
                out.close();
            } catch (IOException e) {
                Log.e("DownloadPicsService", "File write failed: " + e.toString());
            }
        }
    }
}
