/*
 * Tests the region picker. saveRelations runs BinderService and waits until relations2.json has
 * content. A simulated GPS fix in Munich is set before the map screen opens, and the regions
 * drawer item starts RegionBindActivity, whose list must be ordered nearest first. Picking a
 * region stores its app id, name, click record and borders, and starts StartActivity with
 * refresh_map so the new region loads.
 */
package com.beldario.appid1900.binder_module;

import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.support.design.widget.NavigationView;
import android.widget.ListView;

import com.beldario.appid1900.R;
import com.beldario.appid1900.TestHost;
import com.beldario.appid1900.activities.SearchGlActivity;
import com.beldario.appid1900.helper.MyPreferencesManager;
import com.beldario.appid1900.services.BinderService;
import com.beldario.appid1900.start.StartActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RegionBindActivityTest {

    /** The relations files BinderService saves on the first start. */
    static void saveRelations() throws Exception {
        // handleIntent runs the service's work in the test thread, but the file is not assumed to
        // exist right away. The helper idles until relations2.json is non-empty.
        Robolectric.buildIntentService(BinderService.class, new Intent(TestHost.app(), BinderService.class))
                .create().handleIntent();
        TestHost.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return new File(TestHost.app().getFilesDir(), "relations2.json").length() > 0;
            }
        });
    }

    @Test
    public void listsRegionsNearestFirstAndAPickSwitchesRegion() throws Exception {
        TestHost.installData();
        saveRelations();
        Location munich = new Location(LocationManager.GPS_PROVIDER);
        munich.setLatitude(48.137);
        munich.setLongitude(11.575);
        // The fix is simulated before the picker opens, so the sorting sees Munich as the current
        // position.
        LocationManager locationManager = (LocationManager) TestHost.app().getSystemService(LocationManager.class);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).simulateLocation(munich);

        SearchGlActivity map = Robolectric.buildActivity(SearchGlActivity.class).setup().get();
        ((NavigationView) map.findViewById(R.id.map_drawer)).getMenu().performIdentifierAction(R.id.map_drawer_regions, 0);
        RegionBindActivity picker = Robolectric.buildActivity(RegionBindActivity.class,
                shadowOf(map).getNextStartedActivity()).setup().get();
        ListView list = picker.findViewById(R.id.binder_listview);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            names.add(list.getItemAtPosition(i).toString());
        }
        // With the Munich position the expected order is Munich, Lyon, Hamburg, Paris, Rome; a
        // change in the sort or in the relation data breaks this list.
        assertEquals(Arrays.asList("Munich", "Lyon", "Hamburg", "Paris", "Rome"), names);

        // Row 1 is Lyon. Its pick starts StartActivity with refresh_map true.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        Intent start = shadowOf(picker).getNextStartedActivity();
        assertEquals(StartActivity.class.getName(), start.getComponent().getClassName());
        assertTrue(start.getBooleanExtra("refresh_map", false));
        MyPreferencesManager preferences = new MyPreferencesManager(TestHost.app());
        // The pick switches APP_ID to Lyon's id "1911", stores the name under a key ending in that
        // id, and adds the id to the region_click_id set.
        assertEquals("1911", preferences.loadStringPreferences("APP_ID"));
        assertEquals("Lyon", preferences.loadStringPreferences("region_bind_activity_name_1911"));
        assertTrue(preferences.loadStringSet("region_click_id").contains("1911"));
        // Lyon's borders from the server
        assertEquals(4.77, Double.parseDouble(preferences.loadStringPreferences("map_border_left")), 1e-9);
        assertEquals(45.81, Double.parseDouble(preferences.loadStringPreferences("map_border_top")), 1e-9);
    }
}
