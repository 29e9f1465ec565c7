package com.beldario.appid1900.activities;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.beldario.appid1900.R;
import com.beldario.appid1900.helper.DownloadHelper;
import com.beldario.appid1900.helper.Helper;
import com.beldario.appid1900.helper.MyPreferencesManager;
import com.beldario.appid1900.helper.ProgressManager;
import com.beldario.appid1900.helper.Settings;
import com.beldario.appid1900.helper.UnZipHelper;
import com.beldario.appid1900.helper.UnzipReceiver;
import com.beldario.appid1900.menu.DownloadButton;
import com.beldario.appid1900.start.CopyDatabaseService;
import com.beldario.appid1900.tools.StartHelper;

import org.apache.commons.io.FileUtils;

import java.io.File;

/**
 * Downloads the offline map (a zip, unpacked into the map folder) and the database (installed by
 * CopyDatabaseService) with DownloadHelper; one row per file with its DownloadButton and the
 * progress ProgressManager polls. A tap starts a download, or stops the running one.
 */
public class DownloadMapActivity extends AppCompatActivity {

    private static final String TAG = "DownloadMapActivity";
    private static final int[] TYPES = {DownloadHelper.VECTOR_MAP, DownloadHelper.DB};

    private MyPreferencesManager preferences;
    private DownloadHelper downloadHelper;
    private StartHelper startHelper;
    private String appId;
    private String[] fileNames;
    private DownloadButton[] buttons = new DownloadButton[TYPES.length];
    private ProgressBar[] progressBars = new ProgressBar[TYPES.length];
    private TextView[] progressTexts = new TextView[TYPES.length];
    private ProgressManager[] progressManagers = new ProgressManager[TYPES.length];

    // Ends the finished downloads (see onAttach) and refreshes the rows.
    private UnzipReceiver unzipReceiver = new UnzipReceiver(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.download_map_activity);

        preferences = new MyPreferencesManager(this);
        downloadHelper = new DownloadHelper(this);
        appId = new Settings().getAppId(this);
        startHelper = new StartHelper(this, appId, preferences) {
            @Override
            public void updateZipStatus(String fileName) {
            }
        };
        fileNames = new String[]{"offlineMap" + appId + ".zip", "main.sqlite"};

        buttons[0] = findViewById(R.id.download_map_vector_btn);
        progressBars[0] = findViewById(R.id.download_map_vector_progress);
        progressTexts[0] = findViewById(R.id.download_map_vector_text);
        buttons[1] = findViewById(R.id.download_map_db_btn);
        progressBars[1] = findViewById(R.id.download_map_db_progress);
        progressTexts[1] = findViewById(R.id.download_map_db_text);

        for (int i = 0; i < TYPES.length; i++) {
            progressManagers[i] = new ProgressManager(this, preferences);
            final int row = i;
            buttons[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onButtonClick(row);
                }
            });
        }

        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(unzipReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(unzipReceiver, filter);
        }

        finishDownloads();
        applyState(getCurrentState());
        refreshViews();
    }

    private void onButtonClick(int row) {
        int type = TYPES[row];
        if (progressManagers[row].downloading) {
            downloadHelper.stopDownload(type);
            progressManagers[row].stopProgress();
            applyState(getCurrentState());
            refreshViews();
        } else if (downloadHelper.beginDownload(getFileSize(type), getFileUrl(type), fileNames[row], type, true)) {
            progressManagers[row].startProgress(progressBars[row], progressTexts[row], buttons[row], type);
        }
    }

    private float getFileSize(int type) {
        if (type == DownloadHelper.DB) {
            return new Helper(this).getDbSize(preferences);
        }
        try {
            return Float.parseFloat(preferences.loadStringPreferences("offline_map_file_size_v3"));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * The map is the zip the main expansion file holds; the database is the one StartActivity
     * downloads.
     */
    private String getFileUrl(int type) {
        if (type == DownloadHelper.DB) {
            return new Settings().getSqliteUrl(this);
        }
        return Settings.MAIN_URL + "/files/obb/" + appId + "/main.173." + getPackageName() + ".obb";
    }

    /**
     * Moves the downloaded zip from Downloads into the map folder, where UnZipHelper unpacks it
     * beside itself and then refreshes this screen. The map on the device is then the server's.
     */
    private void unzipMap(int row, File downloaded) {
        File zip = new File(new Helper(this).getMobotexFolder() + fileNames[row]);
        try {
            FileUtils.moveFile(downloaded, zip);
        } catch (Exception e) {
            Log.d(TAG, "move failed: " + e);
            return;
        }
        preferences.saveStringPreferences("map_build_date_v3_device_" + appId,
                preferences.loadStringPreferences("map_build_date_v3_server_" + appId));
        new UnZipHelper().unzipFile(this, zip, progressBars[row], progressTexts[row]);
    }

    /**
     * As the start screen does: CopyDatabaseService installs Downloads/main.sqlite and opens the
     * map.
     */
    private void installDatabase() {
        Intent intent = new Intent(this, CopyDatabaseService.class);
        intent.putExtra("newHash", preferences.loadStringPreferences("sqlite_hash_server_" + appId));
        intent.putExtra("oldHash", preferences.loadStringPreferences("sqlite_hash_" + appId));
        startService(intent);
    }

    /**
     * Ends each download that completed and whose file still lies in Downloads (the map zip is
     * unpacked, the database installed), and resumes the progress of those still running, e.g.
     * after the screen was reopened.
     */
    public void finishDownloads() {
        for (int i = 0; i < TYPES.length; i++) {
            File downloaded = new File(Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DOWNLOADS), fileNames[i]);
            if (downloaded.exists() && isSuccessful(TYPES[i])) {
                progressManagers[i].stopProgress();
                if (TYPES[i] == DownloadHelper.DB) {
                    installDatabase();
                } else {
                    unzipMap(i, downloaded);
                }
            } else if (!progressManagers[i].downloading && progressManagers[i].isDownloading(TYPES[i])) {
                progressManagers[i].startProgress(progressBars[i], progressTexts[i], buttons[i], TYPES[i]);
            }
        }
    }

    private boolean isSuccessful(int type) {
        Cursor cursor = downloadHelper.getDownloadManager().query(
                new DownloadManager.Query().setFilterById(downloadHelper.getEnqueue(type)));
        boolean successful = cursor.moveToFirst() && cursor.getInt(cursor.getColumnIndex(
                DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL;
        cursor.close();
        return successful;
    }

    /**
     * Per row, whether its file is on the device: the map folder, the installed database.
     */
    public boolean[] getCurrentState() {
        return new boolean[]{startHelper.checkIsMapExists(), !startHelper.getAPKExpansionFiles(StartHelper.PATCH).isEmpty()};
    }

    public void applyState(boolean[] state) {
        for (int i = 0; i < TYPES.length; i++) {
            if (!progressManagers[i].downloading) {
                buttons[i].setType(state[i] ? "downloaded" : "download", 0, state[i], false);
            }
        }
    }

    public void refreshViews() {
        for (int i = 0; i < TYPES.length; i++) {
            if (!progressManagers[i].downloading) {
                progressBars[i].setProgress(0);
                progressTexts[i].setText("");
            }
        }
    }

    @Override
    protected void onDestroy() {
        for (ProgressManager progressManager : progressManagers) {
            progressManager.stopProgress();
        }
        unregisterReceiver(unzipReceiver);
        super.onDestroy();
    }
}
