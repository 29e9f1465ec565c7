/*
 * Checks how a geo link opened on the splash screen is routed once the test data and saved region
 * relations are installed. A point that a related region covers leads to the start screen,
 * carrying that point and with the stored APP_ID switched to "1902". A point that no region covers
 * leads to the store page instead.
 */
package com.beldario.appid1900.binder_module;

import android.content.Intent;
import android.net.Uri;

import com.beldario.appid1900.TestHost;
import com.beldario.appid1900.activities.SplashActivity;
import com.beldario.appid1900.helper.MyPreferencesManager;
import com.beldario.appid1900.objects.MyGeoPoint;
import com.beldario.appid1900.start.StartActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class RegionBindHelperTest {

    /**
     * Launches the splash screen with a VIEW intent for the link and returns whichever activity it
     * starts next, as reported by TestHost.
     */
    private static Intent openLink(String link) throws Exception {
        Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup();
        return TestHost.awaitNextActivity();
    }

    @Test
    public void aLinkedPointOutsideTheMapOpensItsRegionElseTheStore() throws Exception {
        TestHost.installData();
        RegionBindActivityTest.saveRelations();

        Intent start = openLink("geo:48.137,11.575");
        assertEquals(StartActivity.class.getName(), start.getComponent().getClassName());
        MyGeoPoint point = (MyGeoPoint) start.getSerializableExtra("my_geo_point");
        assertEquals(48.137, point.getLatitude(), 1e-9);
        assertEquals("1902", new MyPreferencesManager(TestHost.app()).loadStringPreferences("APP_ID"));

        Intent store = openLink("geo:1.5,1.5");
        assertEquals("market://details?id=com.beldario.appid1900&referrer=utm_source%3Dsplash", store.getDataString());
    }
}
