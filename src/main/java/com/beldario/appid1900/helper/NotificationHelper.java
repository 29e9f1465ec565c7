/*
 * Builds a notification whose tap launches the given intent, and posts it. createNotification
 * calls getNotification and then posts the result under one fixed id, so each call replaces
 * whatever this class showed before. On Android 8.0 and later the channel named by channelId is
 * registered before the notification is built for it. The Context passed to the constructor serves
 * the system services, the PendingIntent and the builder.
 */
package com.beldario.appid1900.helper;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.beldario.appid1900.R;

/**
 * Builds and shows the app's notifications. A tap opens the activity of the given intent.
 */
public class NotificationHelper {

    /**
     * Every notification goes out under this id, and that shared id is what makes a new one
     * replace the old.
     */
    private static final int NOTIFICATION_ID = 1;

    private Context context;

    public NotificationHelper(Context context) {
        this.context = context;
    }

    /**
     * On Android 8.0 and later the channel is created (or updated) first with the given
     * importance.
     */
    public Notification getNotification(String title, String text, Intent target, String channelId,
                                        String channelName, int importance) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(channelId, channelName, importance));
        }
        // Request code 0 with FLAG_UPDATE_CURRENT means intents that match one another share one
        // PendingIntent, whose extras are overwritten with target's on each call. FLAG_IMMUTABLE
        // keeps the receiver from changing it.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, target,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Auto-cancel removes the notification once it is tapped. Below Android 8.0 the builder
        // ignores channelId.
        return new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.icon)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .build();
    }

    /**
     * Shows the notification; a new one replaces the one shown before.
     */
    public void createNotification(String title, String text, Intent target, String channelId,
                                   String channelName, int importance) {
        Notification notification = getNotification(title, text, target, channelId, channelName, importance);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(NOTIFICATION_ID, notification);
    }
}
