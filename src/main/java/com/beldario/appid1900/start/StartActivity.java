/*
 * Launch screen. It applies the saved language before resources load, logs a start event, and
 * paints the background and title. Unless a database download is already running, it makes sure
 * storage and location permissions have been requested, then begins work. Work means creating the
 * app folder, starting BinderService to fetch relations and config, showing the receiving-data
 * status and calling startReceivingData. preferencesManager, downloadMonitor, oldHash,
 * firebaseUtil and statusText are inherited from BaseActivity.
 */
package com.beldario.appid1900.start;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.beldario.appid1900.R;
import com.beldario.appid1900.helper.DownloadHelper;
import com.beldario.appid1900.helper.FlurryUtil;
import com.beldario.appid1900.helper.Helper;
import com.beldario.appid1900.helper.MyContextWrapper;
import com.beldario.appid1900.helper.MyPreferencesManager;
import com.beldario.appid1900.theme.BackgroundColorProvider;
import com.beldario.appid1900.services.BinderService;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StartActivity extends BaseActivity {

    private final int requestCode = 165;

    @Override
    protected void attachBaseContext(Context base) {
        // attachBaseContext runs before onCreate, so preferencesManager is first set here. The
        // wrapped context makes later getString calls use the chosen language.
        preferencesManager = new MyPreferencesManager(base);
        String activityLocale = preferencesManager.loadStringPreferences("user_lang_pref");
        // An empty preference means the user chose no language, so the system locale stays.
        if (!activityLocale.isEmpty()) {
            super.attachBaseContext(MyContextWrapper.wrap(base, activityLocale));
        } else {
            super.attachBaseContext(base);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // While a database download runs, nothing else starts here: no start event, no permission
        // request and no startWork. Opening this screen again during the download therefore does
        // not begin the work a second time.
        boolean isDbDownloading = downloadMonitor.isDownloading(DownloadHelper.DB);
        if (!isDbDownloading) {
            // An empty oldHash picks the new-user event name; otherwise the "old" variant is
            // logged.
            if (oldHash.equals("")) {
                firebaseUtil.logEvent("start_onCreate", new Bundle());
            } else {
                firebaseUtil.logEvent("start_old_onCreate", new Bundle());
            }
        }

        // Установка фона
        RelativeLayout start_main_layout = (RelativeLayout) findViewById(R.id.start_main_layout);

        BackgroundColorProvider backgroundColorProvider = new BackgroundColorProvider(this);
        int backgroundColor = backgroundColorProvider.getBackgroundColor();
        // A value of 0 leaves the layout's own background.
        if (backgroundColor != 0)
            start_main_layout.setBackgroundColor(backgroundColor);

        TextView start_text = (TextView) findViewById(R.id.start_text);
        start_text.setText(getString(R.string.app_name));

        if (!isDbDownloading) {
            // Runtime permissions exist from Android 6.0; older versions grant them at install, so
            // work starts at once.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                logFlurryEvent("start", "permission", "first");
                requestPermissionsIfNeeded();
            } else {
                startWork();
            }
        }
    }

    /**
     * Создаем папку "mobotex" и стартуем BinderService
     */
    private void startWork() {
        Log.d("StartActivity", "startWork");
        if (oldHash.equals("")) {
            firebaseUtil.logEvent("start_startWork", new Bundle());
        } else {
            firebaseUtil.logEvent("start_old_startWork", new Bundle());
        }
        createMobotexFolder();
        startBinderService();
        statusText.setText(R.string.start_begin_receive_data);

        startReceivingData();
    }

    /**
     * Стартуем сервис, который качает файлы связей и конфигурации
     */
    private void startBinderService() {
        startService(new Intent(this, BinderService.class));
    }

    public void logFlurryEvent(String event, String key, String value) {
        if (value == null || value.isEmpty()) {
            value = "load";
        }
        Map<String, String> dataEvent = new HashMap<>();
        dataEvent.put(key, value);
        FlurryUtil.logEvent(event, dataEvent);
    }

    /**
     * Создаем папку "mobotex"
     */
    private boolean createMobotexFolder() {
        String path = new Helper(this).getMobotexFolder();
        File folder = new File(path);
        if (!folder.isDirectory()) {
            return folder.mkdirs();
        }

        return false;
    }

    /**
     * Проверяем имеются ли необходимые permissions
     */
    private void requestPermissionsIfNeeded() {
        // checkSelfPermission and requestPermissions exist only from API 23, so the guard keeps
        // older versions off them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> permissionsList = new ArrayList<>();
            int hasStoragePermission = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            int hasLocationPermission = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);

            if (hasStoragePermission != PackageManager.PERMISSION_GRANTED) {
                permissionsList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            if (hasLocationPermission != PackageManager.PERMISSION_GRANTED) {
                permissionsList.add(Manifest.permission.ACCESS_FINE_LOCATION);
            }
            // Only missing permissions are requested, under code 112, which
            // onRequestPermissionsResult matches; if none are missing, work starts at once.
            if (permissionsList.size() > 0) {
                Log.d("StartActivity", "hasStoragePermission = " + hasStoragePermission);
                Log.d("StartActivity", "permissionsList.size() = " + permissionsList.size());
                requestPermissions(permissionsList.toArray(new String[permissionsList.size()]), 112);
            } else {
                startWork();
            }
        } else {
            startWork();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, final String permissions[], int[] grantResults) {
        // Work starts whether or not the first permission was granted, and the result also goes to
        // the superclass for every request code.
        if (requestCode == 112) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startWork();
            } else {
                startWork();
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onDestroy() {
        Log.d("StartActivity", "onDestroy");
        super.onDestroy();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onStart() {
        super.onStart();
    }
}
