package com.beldario.appid1900.activities;

/**
 * Download state kept in the preferences.
 */
public class DownloadState {
    // Whether the download tracker is on; TrackerReceiver turns it off on the "stop" action.
    public static String trackerEnabledKey = "tracker_enabled";
}
