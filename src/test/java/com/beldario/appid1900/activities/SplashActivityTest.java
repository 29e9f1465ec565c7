package com.beldario.appid1900.activities;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.beldario.appid1900.TestHost;
import com.beldario.appid1900.services.ConfigService;
import com.beldario.appid1900.start.StartActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Test
    public void firstLaunchWithoutServerOpensStartScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();

        Intent next = TestHost.awaitNextActivity();

        assertEquals(StartActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("is_need_easymap_activity", false));
        assertEquals(ConfigService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        assertNotNull(shadowOf(alarms).getNextScheduledAlarm());
        assertTrue(splash.isFinishing());
    }
}
