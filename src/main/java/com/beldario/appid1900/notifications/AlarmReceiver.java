/*
 * Handles the daily alarm and the boot and package-replaced broadcasts. Each of these re-arms the
 * next day's alarm and sends an analytics event with the location-permission status and app id. On
 * one weekday, chosen by the device language, it also reports device info. It then either starts
 * NewMapOrDbService and ConfigService or shows an upgrade notification that opens UpdateActivity;
 * the choice is a coin flip, and the services run instead if the user already pressed renew.
 */
package com.beldario.appid1900.notifications;

import android.Manifest;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.beldario.appid1900.R;
import com.beldario.appid1900.activities.SplashActivity;
import com.beldario.appid1900.activities.UpdateActivity;
import com.beldario.appid1900.helper.MyPreferencesManager;
import com.beldario.appid1900.helper.NotificationHelper;
import com.beldario.appid1900.helper.Settings;
import com.beldario.appid1900.services.ConfigService;

import java.util.Calendar;
import java.util.Locale;
import java.util.Random;

/**
 * Запускается когда сработает заданный alarm(одноразовая задача)
 */

public class AlarmReceiver extends BroadcastReceiver {

    final String logTag = "AlarmReceiver";

    final int alarmId = 45323;
    final int requestId = 3444;

    AlarmHelper alarmHelper;

    private static String updateChannelId = "channel_update";

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();
        Log.d(logTag, "action: " + action);
        // The boot actions re-arm the chain because AlarmManager alarms are cleared when the
        // device restarts. QUICKBOOT_POWERON is matched as a plain string.
        if(AlarmHelper.alarmAction.equals(action)
                || action.equals(Intent.ACTION_BOOT_COMPLETED)
                || action.equals("android.intent.action.QUICKBOOT_POWERON")
                || action.equals(Intent.ACTION_REBOOT)
                || action.equals(Intent.ACTION_MY_PACKAGE_REPLACED)){

            alarmHelper = new AlarmHelper(context);
            // Ставим alarm на следующий день
            alarmHelper.setNextDayTask();

            Tracker googleAnalyticsTracker = GoogleAnalytics.getInstance(context.getApplicationContext()).newTracker("UA-00000000-0");
            String appId = new Settings().getAppId(context);

            googleAnalyticsTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("Gps")
                    .setAction("status: " + hasLocationPermission(context))
                    .setLabel(appId)
                    .build());

            Log.d(logTag,"Point");
            Calendar calendar = Calendar.getInstance();
            int day = calendar.get(Calendar.DAY_OF_WEEK);
            // The update day is Monday for English, Tuesday for Russian and Wednesday for any
            // other language. day is the weekday at the moment the broadcast arrives.
            int newUpdateDay = Calendar.WEDNESDAY;

            if(Locale.getDefault().getLanguage().equals("en"))
                newUpdateDay = Calendar.MONDAY;
            else if(Locale.getDefault().getLanguage().equals("ru"))
                newUpdateDay = Calendar.TUESDAY;

            MyPreferencesManager preferences = new MyPreferencesManager(context);

            NotificationHelper notificationHelper = new NotificationHelper(context);

            if(day == newUpdateDay) {
                googleAnalyticsTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Power devices")
                        .setAction("is power: " + preferences.loadBooleanPreferences(SplashActivity.powerDeviceKey))
                        .setLabel("is tablet: " + context.getResources().getBoolean(R.bool.isTablet))
                        .build());
                Random random = new Random();
                boolean nextBoolean = random.nextBoolean();
                // On about half of the update days the background services start directly, and on
                // the other half the upgrade notification is tried first.
                if (nextBoolean) {
                    Log.d(logTag, "NewMapOrDbService");
                    startServiceCompat( context, NewMapOrDbService.class);
                    startServiceCompat( context, ConfigService.class);
                } else {
                    Log.d(logTag, "UpdateActivity");
                    // Once renewClickedPrefKey is set, the upgrade notification is no longer
                    // shown, and this branch starts the same two services instead.
                    if (!preferences.loadBooleanPreferences(UpdateActivity.renewClickedPrefKey)) {
                        int priority = 0;
                        // On N and above, priority is the bitwise OR of PRIORITY_MAX (2) and
                        // PRIORITY_HIGH (1), which is 3. Below N it stays 0.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                            priority = Notification.PRIORITY_MAX | Notification.PRIORITY_HIGH;
                        Intent notIntent = new Intent(context, UpdateActivity.class);
                        notificationHelper.createNotification(context.getString(R.string.app_name),
                                context.getString(R.string.get_all_offline_world_maps),
                                notIntent, updateChannelId, "Full version upgrade",
                                priority);
                    } else {
                        startServiceCompat( context, NewMapOrDbService.class);
                        startServiceCompat( context, ConfigService.class);
                    }
                }
            }

        }


    }

    /**
     * From Oreo, a receiver running in the background has to use startForegroundService. The
     * started service must then call startForeground soon afterwards, as NewMapOrDbService does in
     * onCreate.
     */
    private void startServiceCompat(@NonNull Context context, @NonNull Class<?> service) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            context.startForegroundService(new Intent(context, service));
        else
            context.startService(new Intent(context, service));
    }

    /**
     * Runtime permissions only exist from Marshmallow. Before that, permissions are granted at
     * install time, so this reports the permission as held.
     */
    private boolean hasLocationPermission(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return true;
        int locPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
        return(locPermission == android.content.pm.PackageManager.PERMISSION_GRANTED);
    }

}
