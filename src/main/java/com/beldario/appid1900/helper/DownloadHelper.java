/*
 * Queues map and database downloads with Android's DownloadManager into the public Downloads
 * folder. Before queueing, it checks Wi-Fi, free space and write permission. beginDownload is the
 * entry point and may first ask, by a dialog, whether to download without Wi-Fi. startDownload
 * runs the checks, and makeDownloadRequest enqueues the request. Each download id is stored in
 * preferences under a key for its file type, so stopDownload can later cancel it.
 */
package com.beldario.appid1900.helper;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.widget.Toast;

import com.beldario.appid1900.R;

import java.io.File;

public class DownloadHelper {
    /**
     * File type codes for the enqueue id keys; saveEnqueue and getEnqueue treat any value other
     * than these first two as DB.
     */
    public static final int VECTOR_MAP = 0;
    public static final int RASTER_MAP = 1;
    public static final int DB = 2;
    private final String LOG_TAG = "DownloadHelper";

    private Activity activity;
    private DownloadManager dm;
    private MyPreferencesManager myPreferencesManager;
    /**
     * Set only after a successful enqueue in makeDownloadRequest, and cleared only by
     * stopDownload; startDownloadSQLite leaves it unchanged.
     */
    private boolean downloading = false;

    public DownloadHelper(Activity activity){
        this.activity = activity;
        dm = (DownloadManager) this.activity.getSystemService(Context.DOWNLOAD_SERVICE);
        myPreferencesManager = new MyPreferencesManager(this.activity);
    }

    public DownloadManager getDownloadManager(){
        return dm;
    }

    /**
     * fileSize is in bytes. A return of true when the dialog is shown only means the dialog
     * appeared, not that a download was queued. With no dialog, because none was asked for, Wi-Fi
     * is connected or its info is unavailable, the request is limited to Wi-Fi, so a download
     * started without Wi-Fi waits for it.
     */
    public boolean beginDownload(float fileSize, String fileUrl, String fileName, int fileType, boolean showDefaultAlert) {
        //check network
        ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = null;
        if(connectivityManager != null) {
            wifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        }
        if(showDefaultAlert && wifi != null && !wifi.isConnected()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
            builder.setMessage(activity.getString(R.string.default_no_wifi));
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Choosing OK lifts the Wi-Fi limit so any network may be used; the result of
                    // this call is discarded.
                    startDownload(fileSize, fileUrl, fileName,false, fileType);
                }
            });
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            builder.show();
            return true;
        }else {
            return startDownload(fileSize, fileUrl, fileName, true, fileType);
        }
    }

    public boolean isDownloading() {
        return this.downloading;
    }

    /**
     * The stale copy is deleted before the space and permission checks, so it is gone even when
     * those checks then stop the download.
     */
    private boolean startDownload(final float fileSize, final String fileUrl, final String fileName, boolean wifiNetworkOnly, int fileType){
        // Deletes any earlier copy in Downloads first so the new file does not clash with a stale one.
        File localFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), fileName);
        if(localFile.exists()) {
            localFile.delete();
        }
        if (!isHaveFreeSpace(fileSize)) {
            return false;
        }
        if(!checkWriteToStoragePermission()) {
            return false;
        }
        return makeDownloadRequest(fileUrl,fileName,wifiNetworkOnly, fileType);
    }

    private boolean checkWriteToStoragePermission(){
        // Before Android M the permission is granted at install time, so no runtime check is
        // needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(activity,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                return true;
            } else {
                Toast.makeText(activity,"Error. No access to SD card. Check permissions.", Toast.LENGTH_LONG).show();

                return false;
            }
        }else {
            return true;
        }
    }

    private boolean makeDownloadRequest(String fileUrl, String fileName, boolean wifiNetworkOnly, int fileType ){
        Uri uri = null;
        // A null or empty URL leaves uri null, and the method returns false without enqueueing.
        if(fileUrl != null && !fileUrl.equals("")) {
            try {
                uri = Uri.parse(fileUrl);
            }catch (Exception e){
                return false;
            }
        }
        if(uri != null) {
            DownloadManager.Request request = new DownloadManager.Request(uri);
            try {
                // DownloadManager throws IllegalStateException here when the Downloads folder
                // cannot be used, which is reported as a storage access error.
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
            }catch (IllegalStateException e){
                Toast.makeText(activity,"Error. No access to SD card. Check permissions.", Toast.LENGTH_LONG).show();
                return false;
            }

            if(wifiNetworkOnly) {
                request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
            }
            request.setTitle(activity.getString(R.string.app_name));
            long enq = dm.enqueue(request);
            saveEnqueue(enq, fileType);
            downloading = true;
            return true;
        }
        return false;
    }

    private boolean isHaveFreeSpace(float fileSize){
        if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
            // Each factor is cast to long before multiplying so the byte count does not overflow
            // int on volumes above 2 GB.
            long availableSpace = (long) stat.getBlockSize() * (long) stat.getAvailableBlocks();
            // Twice the file size must be free: for a 300 MB file, 600 MB is needed, so 500 MB
            // free shows the alert and returns false.
            if(availableSpace < fileSize * 2) {
                showNoSpaceAlert(availableSpace, fileSize);
                return false;
            } else {
                return true;
            }
        }else {
            Toast.makeText(activity, "Error. SD card is disconnected", Toast.LENGTH_LONG).show();
            return false;
        }
    }

    private void showNoSpaceAlert(long availableSpace, float fileSize) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // 1048576 bytes is one MB; integer division drops the fraction, so 1.9 MB free shows as 1
        // Mb.
        long availableMb = availableSpace / 1048576;
        builder.setMessage(activity.getString(R.string.map_no_space_1)
                + String.format("%.2f", 2 * fileSize / 1048576) + " Mb, "
                + activity.getString(R.string.map_no_space_2) + availableMb + " Mb");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.show();
    }

    private void saveEnqueue(long enqueue, int fileType){
        if (fileType == VECTOR_MAP){
            Log.d(LOG_TAG, "saved vector enqueue= " + enqueue);
            myPreferencesManager.saveLongPreferences("download_helper_enqueue_vector", enqueue);
        }else if (fileType == RASTER_MAP){
            Log.d(LOG_TAG, "saved raster enqueue= " + enqueue);
            myPreferencesManager.saveLongPreferences("download_helper_enqueue_raster", enqueue);
        }else{
            Log.d(LOG_TAG, "saved db enqueue= " + enqueue);
            myPreferencesManager.saveLongPreferences("download_helper_enqueue_db", enqueue);
        }
    }

    public long getEnqueue(int fileType){
        if (fileType == VECTOR_MAP){
            return myPreferencesManager.loadLongPreferences("download_helper_enqueue_vector");
        }else if (fileType == RASTER_MAP){
            return myPreferencesManager.loadLongPreferences("download_helper_enqueue_raster");
        }else {
            return myPreferencesManager.loadLongPreferences("download_helper_enqueue_db");
        }
    }

    /**
     * Removing the stored id makes DownloadManager cancel the download and delete any partial
     * file.
     */
    public void stopDownload(int fileType) {
        downloading = false;
        dm.remove(getEnqueue(fileType));
    }

    /**
     * Skips the Wi-Fi, space and permission checks and always saves as main.sqlite. Its id
     * replaces any database id stored before.
     */
    public void startDownloadSQLite(String url){
        Log.d(LOG_TAG, "fileUrl: " + url);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "main.sqlite");
        request.setTitle(activity.getString(R.string.app_name));
        long enq = dm.enqueue(request);
        myPreferencesManager.saveLongPreferences("download_helper_enqueue_db", enq);
    }
}
