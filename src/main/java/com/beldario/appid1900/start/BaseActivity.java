/*
 * Drives the start screen through stages that chain on the UI thread. A pool task loads and stores
 * the region's data and decides whether the map is needed. A second pool task unpacks the map when
 * needed, and then the database download is enqueued and its progress shown. DownloadManager's
 * completion broadcast ends the chain, and it leads to the install only when its id equals
 * downloadHelper's database download id. The stages hand data on through the preferences, keyed by
 * the app id, and through that enqueue id.
 */
package com.beldario.appid1900.start;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.beldario.appid1900.R;
import com.beldario.appid1900.helper.DownloadHelper;
import com.beldario.appid1900.helper.FirebaseUtil;
import com.beldario.appid1900.helper.MyPreferencesManager;
import com.beldario.appid1900.helper.ProgressManager;
import com.beldario.appid1900.helper.Settings;
import com.beldario.appid1900.tools.StartHelper;

import org.json.simple.JSONObject;

/**
 * The start screen, which receives the data the map screen needs: the region's data from the
 * server (build dates, sizes, borders, database hash, see RegionLoader), the map unpacked from the
 * OBB expansion file, and the database main.sqlite, downloaded with progress. When that download
 * completes, CopyDatabaseService installs the database and opens the map screen.
 * The subclass sets preferencesManager before onCreate.
 */
public class BaseActivity extends AppCompatActivity {

    private static final String TAG = "BaseActivity";

    protected MyPreferencesManager preferencesManager;
    protected ProgressManager downloadMonitor;
    protected FirebaseUtil firebaseUtil;
    // The hash of the installed database, "" before the first install
    protected String oldHash;
    protected TextView statusText;
    private ProgressBar progressBar;
    private TextView progressText;
    private String appId;
    private StartHelper startHelper;
    private DownloadHelper downloadHelper;

    // Also ends a download started by an earlier start screen.
    private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The id is -1 when the extra is missing; any id other than the database download's is
            // ignored.
            long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            Log.d(TAG, "download complete: " + id);
            if (id == downloadHelper.getEnqueue(DownloadHelper.DB)) {
                installDatabase();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.start);
        statusText = (TextView) findViewById(R.id.start_status);
        progressBar = (ProgressBar) findViewById(R.id.start_progress);
        progressText = (TextView) findViewById(R.id.start_progress_text);

        // The app id ends every preference key this screen reads, so each region keeps its own
        // dates and hashes.
        appId = new Settings().getAppId(this);
        // Read once here and later passed to the install as oldHash, so a hash stored after
        // onCreate isn't seen by this screen.
        oldHash = preferencesManager.loadStringPreferences("sqlite_hash_" + appId);
        firebaseUtil = new FirebaseUtil();
        downloadMonitor = new ProgressManager(this, preferencesManager);
        downloadHelper = new DownloadHelper(this);
        // The override posts to the UI thread because StartHelper's copying runs on pool threads
        // here (copyWorldMap and copyMap are only called from doInBackground), and views may only
        // be changed on the UI thread.
        startHelper = new StartHelper(this, appId, preferencesManager) {
            @Override
            public void updateZipStatus(final String fileName) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        statusText.setText(getString(R.string.start_unpacking_map, fileName));
                    }
                });
            }
        };

        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // The completion broadcast comes from the system's download provider, outside the app, so
        // from API 33, which added the exported flags, the receiver is registered as exported;
        // older APIs take no flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(downloadReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(downloadReceiver, filter);
        }
        // When the screen is created while a database download still runs, the progress display is
        // picked up again, and the completion then reaches this screen's receiver.
        if (downloadMonitor.isDownloading(DownloadHelper.DB)) {
            statusText.setText(R.string.start_downloading_db);
            downloadMonitor.startProgress(progressBar, progressText, null, DownloadHelper.DB);
        }
    }

    /**
     * Loads the region's data, then unpacks the map when it is missing, invalid or older than the
     * server's, then downloads the database.
     */
    protected void startReceivingData() {
        // THREAD_POOL_EXECUTOR runs the task in parallel instead of queuing it behind other
        // AsyncTasks on the default serial executor.
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... voids) {
                RegionLoader regionLoader = new RegionLoader(BaseActivity.this, preferencesManager, appId);
                Object region = regionLoader.loadRegion();
                // A null answer leaves the values stored by an earlier run, so the date check
                // below compares those.
                if (region != null) {
                    regionLoader.parseServerResponse((JSONObject) region);
                }
                // The world map is restored whenever it is missing, whether or not the region map
                // is unpacked.
                if (!startHelper.checkIsWorldMapExists()) {
                    startHelper.copyWorldMap();
                }
                String serverDate = preferencesManager.loadStringPreferences("map_build_date_v3_server_" + appId);
                String deviceDate = preferencesManager.loadStringPreferences("map_build_date_v3_device_" + appId);
                // Example: both map files present and valid, server date A, device date B; the
                // dates differ, so this is true and the map is unpacked again before the database
                // download.
                return !startHelper.checkIsMapExists() || !startHelper.checkIsMapFilesValid()
                        || !serverDate.equals(deviceDate);
            }

            @Override
            protected void onPostExecute(Boolean isMapNeeded) {
                if (isMapNeeded) {
                    unpackMap();
                } else {
                    downloadDatabase();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void unpackMap() {
        // Without free space the chain stops here: the message stays and no database download
        // starts.
        if (!startHelper.isHaveFreeSpace()) {
            statusText.setText(R.string.start_no_space);
            return;
        }
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                startHelper.copyMap();
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // The database download follows as soon as copyMap returns, whatever it did.
                downloadDatabase();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void downloadDatabase() {
        statusText.setText(R.string.start_downloading_db);
        downloadHelper.startDownloadSQLite(new Settings().getSqliteUrl(this));
        // Progress is followed by the key DownloadHelper.DB, the same key the receiver uses to get
        // the enqueue id it compares.
        downloadMonitor.startProgress(progressBar, progressText, null, DownloadHelper.DB);
    }

    /**
     * The new hash is the server's, as RegionLoader stored it; CopyDatabaseService saves it as
     * the installed one.
     */
    private void installDatabase() {
        // The file is complete, so the progress display stops before the install service takes
        // over.
        downloadMonitor.stopProgress();
        statusText.setText(R.string.start_installing_db);
        Intent intent = new Intent(this, CopyDatabaseService.class);
        intent.putExtra("newHash", preferencesManager.loadStringPreferences("sqlite_hash_server_" + appId));
        intent.putExtra("oldHash", oldHash);
        startService(intent);
    }

    @Override
    protected void onDestroy() {
        // The progress display and the receiver belong to this instance; unregistering balances
        // the registration in onCreate, so a download finishing later is not handled here.
        downloadMonitor.stopProgress();
        unregisterReceiver(downloadReceiver);
        super.onDestroy();
    }
}
