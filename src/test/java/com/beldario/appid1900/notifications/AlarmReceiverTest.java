/*
 * Tests the daily alarm. A boot broadcast schedules a wake-up alarm for the next afternoon and
 * starts nothing else. On an update day, firing the alarm either starts the data check services or
 * posts a notice offering the full version. Once renew has been pressed, only the data check runs.
 * The weekday is forced by swapping the default time zone, which is restored after each test.
 */
package com.beldario.appid1900.notifications;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.beldario.appid1900.R;
import com.beldario.appid1900.TestHost;
import com.beldario.appid1900.activities.UpdateActivity;
import com.beldario.appid1900.helper.MyPreferencesManager;
import com.beldario.appid1900.services.ConfigService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AlarmReceiverTest {

    /**
     * JUnit makes a new instance for each test, so this holds the zone that was in force before
     * that test changed it.
     */
    private final TimeZone timeZone = TimeZone.getDefault();

    @After
    public void restoreTimeZone() {
        TimeZone.setDefault(timeZone);
    }

    @Test
    public void bootSchedulesTheAlarmForTheNextDay() {
        Application app = TestHost.app();
        // Thursday is no update day in any language
        setWeekday(Calendar.THURSDAY);
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_YEAR, 1);

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();

        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        assertEquals(tomorrow.get(Calendar.DAY_OF_YEAR), at.get(Calendar.DAY_OF_YEAR));
        // Minutes since midnight: for example, 15:30 gives 15*60+30 = 930, inside the accepted 840
        // to 1066, which is 14:00 to 17:46.
        int minutes = at.get(Calendar.HOUR_OF_DAY) * 60 + at.get(Calendar.MINUTE);
        assertTrue(minutes >= 14 * 60 && minutes <= 17 * 60 + 46);
        assertEquals(AlarmHelper.alarmAction, shadowOf(alarm.operation).getSavedIntent().getAction());
        // Scheduling alone starts no service and posts no update notice.
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(TestHost.notification("channel_update"));
    }

    @Test
    public void updateDayChecksDataOrOffersTheFullVersion() throws Exception {
        Application app = TestHost.app();
        // the update day of English is Monday
        setWeekday(Calendar.MONDAY);
        new AlarmHelper(app).setNextDayTask();
        // The PendingIntent is kept so the same alarm can be fired again and again without
        // rescheduling.
        PendingIntent alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm().operation;

        // a coin flip: either the data check starts or the upgrade notice shows
        Notification notice = null;
        // Capped at 40 fires. Each fire that posts no notice must instead have started both
        // services. If none of the 40 posts one, notice stays null and the assertions below fail.
        for (int i = 0; i < 40 && notice == null; i++) {
            fire(alarm);
            notice = TestHost.notification("channel_update");
            if (notice == null) {
                assertDataCheckStarted(app);
            }
        }
        assertEquals(app.getString(R.string.get_all_offline_world_maps), notice.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(UpdateActivity.class.getName(), shadowOf(notice.contentIntent).getSavedIntent().getComponent().getClassName());

        // once renew was pressed, only the data check runs
        new MyPreferencesManager(app).saveBooleanPreferences(UpdateActivity.renewClickedPrefKey, true);
        // Clears the first phase's queued service starts and posted notices, so the ten fires
        // below are checked on their own.
        shadowOf(app).clearStartedServices();
        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        for (int i = 0; i < 10; i++) {
            fire(alarm);
            assertDataCheckStarted(app);
        }
        assertNull(TestHost.notification("channel_update"));
    }

    private static void fire(PendingIntent alarm) throws Exception {
        alarm.send();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void assertDataCheckStarted(Application app) {
        // getNextStartedService pops the queue, so these two calls require NewMapOrDbService to
        // have been started before ConfigService.
        assertEquals(NewMapOrDbService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(ConfigService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    /** Moves the device's date to the given weekday through the default time zone's offset. */
    private static void setWeekday(int day) {
        // Worked case: UTC today is Tuesday (3) and day is Thursday (5). The offset is (5 - 3 + 7)
        // % 7 = 2 days, or 172,800,000 ms, so local time runs two days ahead of UTC and reads
        // Thursday. The largest offset, 6 days or 518,400,000 ms, still fits in an int.
        int today = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.DAY_OF_WEEK);
        TimeZone.setDefault(new SimpleTimeZone((day - today + 7) % 7 * 24 * 3600 * 1000, "test"));
    }
}
