package com.beldario.appid1900.helper;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Lets the user choose the app that opens a link.
 */
public class IntentChooser {

    /**
     * Shows the chooser at once. A null title keeps the system's; extraIntents, when given, are
     * offered in the chooser as well.
     */
    public IntentChooser(Context context, String link, String title, Intent[] extraIntents) {
        Intent chooser = Intent.createChooser(new Intent(Intent.ACTION_VIEW, Uri.parse(link)), title);
        if (extraIntents != null) {
            // The extra intents are offered beside the apps that resolve the link.
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents);
        }
        // Needed because the context may not be an activity.
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
    }
}
