/*
 * Connects the map-binder library's BinderActivity to this app's storage paths, preferences,
 * analytics and location. onCreate must set the database path, the binder folder and the
 * background color before calling super.onCreate, so the base class sees them. The location
 * manager is created afterward: its updates run between onResume and onPause, and its client is
 * disconnected in onStop. Choosing a region is handed to RegionBindHelper, and analytics calls go
 * to Flurry and Firebase.
 */
package com.beldario.appid1900.binder_module;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;

import com.beldario.appid1900.callbacks.AnalyticsSink;
import com.beldario.appid1900.helper.FirebaseUtil;
import com.beldario.appid1900.helper.FlurryUtil;
import com.beldario.appid1900.helper.Helper;
import com.beldario.appid1900.helper.MyContextWrapper;
import com.beldario.appid1900.helper.MyPreferencesManager;
import com.beldario.appid1900.helper.Settings;
import com.beldario.appid1900.map_module.MyLocationManager;
import com.beldario.appid1900.theme.BackgroundColorProvider;
import com.beldario.mapbinder.BinderActivity;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class RegionBindActivity extends BinderActivity implements AnalyticsSink {

    private MyLocationManager locationManager;
    private FirebaseUtil firebaseUtil;
    private MyPreferencesManager preferences;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        Helper h = new Helper(this);
        String mapFolder = h.getMobotexFolder();

        Settings s = new Settings();
        // A plain file name is placed in the app's database directory (e.g. "binder.db" becomes
        // that directory plus "/binder.db"); when Settings.isDbPath accepts it as a path, it is
        // used unchanged.
        String bindDbFileName = s.getDbFileName(this, "binder");
        String dbPath = getDatabasePath("user_db.sqlite").getParent();
        if (!Settings.isDbPath(bindDbFileName)){
            dbPath += "/" + bindDbFileName;
        } else {
            dbPath = bindDbFileName;
        }

        setDbFilePath(new File(dbPath));
        setBindDbFilePath(mapFolder);

        preferences = new MyPreferencesManager(this);
        this.backgroundColor = new BackgroundColorProvider(this).getBackgroundColor();
        firebaseUtil = new FirebaseUtil();

        super.onCreate(savedInstanceState);

        locationManager = new MyLocationManager(this, "");
    }

    /**
     * Runs before onCreate, so preferences is created here from the base context. A non-empty
     * "user_lang_pref" wraps the context in that language; an empty one keeps the system language.
     */
    @Override
    protected void attachBaseContext(Context base) {
        preferences = new MyPreferencesManager(base);
        String customLanguage = preferences.loadStringPreferences("user_lang_pref");
        if (!customLanguage.isEmpty()){
            super.attachBaseContext(MyContextWrapper.wrap(base, customLanguage));
        } else {
            super.attachBaseContext(base);
        }
    }

    @Override
    protected boolean isMapRequired(String id) {
        // Every region needs a map in this app.
        return true;
    }

    @Override
    protected void logFlurryEvent(String eventName, String key, String value) {
        // Null or empty values are logged as "load". The event is posted to the UI thread, so
        // callers on any thread can use this.
        if (value == null || value.isEmpty()) value = "load";
        final String finalValue = value;
        final String finalEvent = eventName;
        final Map params = new HashMap<>();
        params.put(key, finalValue);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FlurryUtil.logEvent(finalEvent, params);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            Log.d("RegionBindActivity", "home click");
            finish();
            // Returning true marks the up click as handled without passing it to the superclass.
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public String getAppId2() {
        Settings s = new Settings();
        return s.getAppId(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Location updates run only while the activity is resumed; onPause stops them again.
        if (locationManager != null) locationManager.startPeriodicUpdates();
    }

    @Override
    protected void logFirebaseEvent(String eventName){
        firebaseUtil.logEvent(eventName, new Bundle());
    }

    @Override
    public void bindRegion(String rootId, String rootName) {
        // This activity serves as both the analytics sink and the launching activity, with no
        // point, so RegionBindHelper logs the source "item click".
        new RegionBindHelper(preferences).openRegion(RegionBindActivity.this, RegionBindActivity.this, rootId, rootName, null, RegionBindHelper.BindSource.BinderModule);
    }

    @Override
    protected Location getLastLocation() {
        // Returns null before onCreate has created the manager.
        if (locationManager != null){
            Location loc = locationManager.getLocation();
            return loc;
        }
        return null;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (locationManager != null){
            locationManager.stopPeriodicUpdates();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (locationManager != null){
            locationManager.disconnectClient();
        }
    }

    @Override
    public void sendEvent(String event, String key, String value) {
        logFlurryEvent(event, key, value);
    }

    @Override
    public void sendFirebaseEvent(String event) {
        firebaseUtil.logEvent(event, new Bundle());
    }
}
