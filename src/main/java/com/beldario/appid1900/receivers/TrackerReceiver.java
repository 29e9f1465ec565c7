/*
 * Switches the tracker off when a broadcast with the action "stop" arrives, by writing false under
 * the tracker-enabled key that DownloadState defines.
 */
package com.beldario.appid1900.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.beldario.appid1900.activities.DownloadState;
import com.beldario.appid1900.helper.MyPreferencesManager;

public class TrackerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("TrackerReceiver", "onReceive");
        if (intent != null) {
            String action = intent.getAction();
            // A broadcast with any other action leaves the preference unchanged.
            if (action.equals("stop")) {
                MyPreferencesManager preferencesManager = new MyPreferencesManager(context);
                preferencesManager.saveBooleanPreferences(DownloadState.trackerEnabledKey, false);
            }
        }
    }
}
