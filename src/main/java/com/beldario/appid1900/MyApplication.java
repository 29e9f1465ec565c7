package com.beldario.appid1900;

import android.app.Application;
import android.content.Context;

/**
 * Keeps the application context for the static helpers (Prefs, GDPR, FirebaseUtil, AllInOne).
 */
public class MyApplication extends Application {

    private static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
    }

    public static Context getAppContext() {
        return appContext;
    }
}
