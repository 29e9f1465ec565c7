package com.beldario.appid1900.helper;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.beldario.appid1900.MyApplication;

/**
 * Opens the store page of the full "all offline world maps" app.
 */
public class AllInOne {

    // The offline maps app, as PromoHelper lists it under "get all offline world maps".
    private static final String ALL_MAPS_PACKAGE = "com.beldario.appid1900";

    /**
     * The source (e.g. "splash", "notification") goes to the store as the referrer. Without a
     * handler for market: links the browser page is opened instead.
     */
    public static void openInAppStore(String source) {
        // This is the application context, not an activity, so both intents need
        // FLAG_ACTIVITY_NEW_TASK.
        Context context = MyApplication.getAppContext();
        // "%3D" is an encoded "=", so "splash" gives "...&referrer=utm_source%3Dsplash". The
        // source is added unencoded.
        String query = "details?id=" + ALL_MAPS_PACKAGE + "&referrer=utm_source%3D" + source;
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://" + query))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException anfe) {
            // The web page opens when no app handles market: links.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/" + query))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }
}
