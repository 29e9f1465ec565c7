/*
 * Tests SearchGlActivity when it is launched with the extras of a map link. The link's point, zoom
 * and label set the first camera position and the title. The round buttons change zoom, tilt and
 * bearing, my-location follows a simulated GPS fix, and directions reach the premium gate. Other
 * tests count interstitial shows from the "InterstitialAd" log tag across premium and offline
 * states. The last test damages the routing graph files to reach the outdated-map dialog and its
 * settings request.
 */
package com.beldario.appid1900.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.ConnectivityManager;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;

import com.beldario.appid1900.R;
import com.beldario.appid1900.TestHost;
import com.beldario.appid1900.fragment.ProFragment;
import com.beldario.appid1900.helper.Helper;
import com.beldario.appid1900.helper.Prefs;
import com.beldario.appid1900.preferences.SettingsActivity;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.oscim.core.MapPosition;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SearchGlActivityTest {

    /** The map screen as SplashActivity opens it for a map link. */
    private static SearchGlActivity openAtLink(double latitude, double longitude) {
        // The extras mirror what SplashActivity passes for a link: is_need_start_activity true,
        // map_trigger "offline_map", zoom 15, label "Link" and the two coordinates. setup() takes
        // the activity through create, start and resume.
        Intent intent = new Intent(TestHost.app(), SearchGlActivity.class)
                .putExtra("is_need_start_activity", true).putExtra("map_trigger", "offline_map")
                .putExtra("zoom", 15).putExtra("label", "Link")
                .putExtra("latitude", latitude).putExtra("longitude", longitude);
        return Robolectric.buildActivity(SearchGlActivity.class, intent).setup().get();
    }

    @Test
    public void linkedPointAndRoundButtonsMoveTheMap() throws Exception {
        TestHost.installData();
        LocationManager locations = (LocationManager) TestHost.app().getSystemService(Context.LOCATION_SERVICE);
        // GPS is enabled before the activity opens so that it can register for location updates.
        // The fix simulated later reaches that registration.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        SearchGlActivity activity = openAtLink(52.515, 13.41);

        MapPosition pos = activity.map.getMapPosition();
        assertEquals(52.515, pos.getLatitude(), 1e-9);
        assertEquals(13.41, pos.getLongitude(), 1e-9);
        assertEquals(15, pos.getZoomLevel());
        assertEquals("Link", activity.getSupportActionBar().getTitle());

        // Zoom steps by one level: 15 becomes 16 after zoom-in, then 14 after two zoom-outs. 3D
        // tilts to 45 degrees, and the compass resets a bearing of 30 to 0.
        activity.views.zoomInButton.performClick();
        assertEquals(16, activity.map.getMapPosition().getZoomLevel());
        activity.views.zoomOutButton.performClick();
        activity.views.zoomOutButton.performClick();
        assertEquals(14, activity.map.getMapPosition().getZoomLevel());
        activity.views.threeDButton.performClick();
        assertEquals(45, activity.map.getMapPosition().getTilt(), 0);
        activity.map.setMapPosition(activity.map.getMapPosition().setBearing(30));
        activity.views.compassButton.performClick();
        assertEquals(0, activity.map.getMapPosition().getBearing(), 0);

        // my location: no fix yet, then a fix from the location updates the screen registered
        activity.views.myLocationButton.performClick();
        assertEquals(activity.getString(R.string.map_my_position_not_found), ShadowToast.getTextOfLatestToast());
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(52.512);
        fix.setLongitude(13.40);
        fix.setAccuracy(10);
        shadowOf(locations).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        activity.views.myLocationButton.performClick();
        assertEquals(52.512, activity.map.getMapPosition().getLatitude(), 1e-9);
        assertEquals(13.40, activity.map.getMapPosition().getLongitude(), 1e-9);

        // directions: the premium gate shows its message and the purchase screen at page 1
        activity.views.directionsButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.buy_premium_to_trace_route_offline), ShadowToast.getTextOfLatestToast());
        ProFragment pro = (ProFragment) activity.getSupportFragmentManager().findFragmentByTag("pro_fragment");
        assertEquals(1, ((ViewPager) pro.getView().findViewById(R.id.premium_view_pager)).getCurrentItem());
    }

    @Test
    public void interstitialAfterRouteOnlyForNonPremiumOnline() throws Exception {
        TestHost.installData();
        SearchGlActivity activity = openAtLink(52.515, 13.41);

        // The count stays at 1 across three routes. Only the first route is shown online to a
        // non-premium user. Premium 1 suppresses the ad, and so does premium 0 with no active
        // network.
        activity.onRouteShown();
        assertEquals(1, interstitialsShown());

        Prefs.setPremium(1);
        activity.onRouteShown();
        assertEquals(1, interstitialsShown());

        Prefs.setPremium(0);
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        activity.onRouteShown();
        assertEquals(1, interstitialsShown());
    }

    /**
     * Counts every captured log line under the "InterstitialAd" tag whose message starts with
     * "show". ShadowLog is not cleared between calls, so the count is cumulative over the whole
     * test.
     */
    private static int interstitialsShown() {
        int shown = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("InterstitialAd")) {
            if (item.msg.startsWith("show")) {
                shown++;
            }
        }
        return shown;
    }

    @Test
    public void invalidMapFilesShowOutdatedDialogToSettings() throws Exception {
        TestHost.installData();
        // Every file in the offlineMap1900-gh folder except the .md5 files is overwritten with the
        // text "damaged", so the graph data no longer matches its checksum files.
        File graph = new File(new Helper(TestHost.app()).getMobotexFolder(), "offlineMap1900-gh");
        for (File file : graph.listFiles()) {
            if (!file.getName().endsWith(".md5")) {
                FileUtils.writeStringToFile(file, "damaged", "UTF-8");
            }
        }
        // The coordinates play no part here; opening the screen is enough to run the map file
        // check that shows the dialog.
        SearchGlActivity activity = openAtLink(0, 0);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.routing_map_outdated), shadowOf(dialog).getMessage());
        // The positive button starts SettingsActivity for a result with request code 242. Idling
        // the looper first runs the work the click posted.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(SettingsActivity.class.getName(), settings.intent.getComponent().getClassName());
        assertEquals(242, settings.requestCode);
    }
}
