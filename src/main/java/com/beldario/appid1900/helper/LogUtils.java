/*
 * A static wrapper that sends debug messages to the Android log.
 */
package com.beldario.appid1900.helper;

import android.util.Log;

public final class LogUtils {

    private LogUtils() {
    }

    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }
}
