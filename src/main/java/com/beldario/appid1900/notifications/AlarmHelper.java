/*
 * Schedules one alarm for the next day, at a random afternoon time, that broadcasts alarmAction to
 * AlarmReceiver. The PendingIntent always has the same request code and intent and uses
 * FLAG_UPDATE_CURRENT, so each call replaces any pending alarm rather than adding another.
 * AlarmReceiver calls setNextDayTask again when the alarm fires, which keeps a daily chain going.
 */
package com.beldario.appid1900.notifications;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import java.util.Calendar;
import java.util.Random;

public class AlarmHelper {

    public static String alarmAction = "com.beldario.alarm_action";

    private final String logTag = "AlarmHelper";
    private AlarmManager alarmManager;
    private Context context;
    private final int requestCode = 146;

    public AlarmHelper(Context context){
        Log.d(logTag, "Constructor call");
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        this.context = context;
    }

    private PendingIntent createPendingIntent(){
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.setAction(alarmAction);
        return PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Both ends are inclusive: randomBetween(14, 17) returns 14, 15, 16 or 17.
     */
    private int randomBetween(int start, int end){
        Random random = new Random();
        return random.nextInt((end - start) + 1) + start;
    }

    /**
     * The random hour (14–17), minute (0–45) and second (0–60) are set on today's date, and then
     * one day is added. The alarm therefore lands between 14:00:00 and 17:46:00 tomorrow. A second
     * value of 60 rolls into the next minute because Calendar is lenient by default.
     */
    private Calendar createNextDayCalendar(){
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, randomBetween(14, 17));
        calendar.set(Calendar.MINUTE, randomBetween(0, 45));
        calendar.set(Calendar.SECOND, randomBetween(0, 60));
        calendar.add(Calendar.DAY_OF_WEEK, 1);
        return calendar;
    }

    public void setNextDayTask(){
        Log.d(logTag, "setNextDayTask call");
        Calendar calendar = createNextDayCalendar();
        PendingIntent pendingIntent = createPendingIntent();
        // From KitKat onward, set() may be deferred by the system, so setExact is used to keep the
        // chosen time.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            setExactAlarm(alarmManager, calendar.getTimeInMillis(), pendingIntent);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
        }
        Log.d(logTag, "Set alarm at: " +   calendar.get(Calendar.HOUR_OF_DAY) + ":"
                +   calendar.get(Calendar.MINUTE) + ", " +
                calendar.get(Calendar.DAY_OF_WEEK));

    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void setExactAlarm(AlarmManager alarmManager, long timeInMillis, PendingIntent pendingIntent) {
        alarmManager.setExact(AlarmManager.RTC_WAKEUP, timeInMillis, pendingIntent);
    }

}
