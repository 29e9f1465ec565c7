/*
 * Drives the catalog fragment inside the map search activity. It opens the catalog from the
 * navigation drawer, steps through its two list levels and opens a map list on the map. It also
 * picks a history entry as the directions start, and checks the download footer shown when the
 * content database file is gone. The helpers drain the main looper after each action, so fragment
 * transactions and list changes have run before the ListView is read through its adapter. The
 * purchase reported for billing is cleared after each test, since one test grants the premium
 * feature.
 */
package com.beldario.appid1900.fragment;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.BillingServiceStandIn;
import com.beldario.appid1900.R;
import com.beldario.appid1900.TestHost;
import com.beldario.appid1900.activities.PlaceSaveActivity;
import com.beldario.appid1900.activities.SearchGlActivity;
import com.beldario.appid1900.database.EasySearchHistoryTable;
import com.beldario.appid1900.helper.MyPreferencesManager;
import com.beldario.appid1900.helper.Settings;
import com.beldario.appid1900.objects.Direction;
import com.beldario.appid1900.start.StartActivity;
import com.beldario.appid1900.tools.StartHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.oscim.android.MapView;
import org.oscim.core.MapPosition;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CatalogFragmentTest {

    @After
    public void unpaid() {
        BillingServiceStandIn.reportPurchaseForTest(null);
    }

    private static void idle() {
        // Runs every task queued on the paused main looper, which is where fragment transactions
        // and adapter refreshes land.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static CatalogFragment catalog(SearchGlActivity activity) {
        // Idles first, so a pending add or remove of the fragment has been committed before it is
        // looked up by tag.
        idle();
        return (CatalogFragment) activity.getSupportFragmentManager().findFragmentByTag("catalog_fragment");
    }

    private static ListView list(CatalogFragment catalog) {
        return catalog.getView().findViewById(R.id.catalog_fragment_listView);
    }

    private static List<String> rows(ListView list, int textId) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (!list.getAdapter().isEnabled(i)) {
                continue; // the ad or promo row
            }
            // Reads each label from a row view built by the adapter; textId names the TextView,
            // which differs between map rows and history rows.
            TextView text = list.getAdapter().getView(i, null, list).findViewById(textId);
            texts.add(text.getText().toString());
        }
        return texts;
    }

    private static List<String> rows(ListView list) {
        return rows(list, R.id.standart_listview_item_text);
    }

    private static void tap(ListView list, int position) {
        // Passes the adapter's own view, with the position used as both position and id, then
        // idles so the list or fragment change the click triggers has run.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }

    @Test
    public void browsesBothLevelsAndOpensAMap() throws Exception {
        TestHost.installData();
        SearchGlActivity activity = Robolectric.buildActivity(SearchGlActivity.class).setup().get();
        ((NavigationView) activity.findViewById(R.id.map_drawer)).getMenu()
                .performIdentifierAction(R.id.map_drawer_catalog, 0);
        CatalogFragment catalog = catalog(activity);
        ListView list = list(catalog);
        assertEquals(Arrays.asList("Food and drink", "Shopping", "Sights"), rows(list));

        // Tapping "Food and drink" refills the same ListView in place with that category's
        // children.
        tap(list, 0);
        assertEquals(Arrays.asList("Cafés", "Restaurants"), rows(list));
        catalog.getView().findViewById(R.id.catalog_fragment_up_button_layout).performClick();
        assertEquals(Arrays.asList("Food and drink", "Shopping", "Sights"), rows(list));

        // Tapping position 0 and then 1 walks from Food and drink to Restaurants. That closes the
        // catalog, sets the action bar title and centres the map on the list's place.
        tap(list, 0);
        tap(list, 1);
        assertEquals("Restaurants", activity.getSupportActionBar().getTitle());
        assertFalse(catalog(activity).isAdded());
        MapPosition position = ((MapView) activity.findViewById(R.id.map_view)).map().getMapPosition();
        assertEquals(52.5141, position.getLatitude(), 1e-6);
        assertEquals(13.4015, position.getLongitude(), 1e-6);

        // The next list shows its own places only: the two cafés, not the restaurant too.
        ((NavigationView) activity.findViewById(R.id.map_drawer)).getMenu()
                .performIdentifierAction(R.id.map_drawer_catalog, 0);
        list = list(catalog(activity));
        tap(list, 0);
        tap(list, 0);
        // placeMarkers is private in PlaceSaveActivity, so it is read off the activity by
        // reflection. Two entries mean the earlier restaurant marker was cleared when Cafés
        // opened.
        Field markers = PlaceSaveActivity.class.getDeclaredField("placeMarkers");
        markers.setAccessible(true);
        assertEquals(2, ((List<?>) markers.get(activity)).size());
    }

    @Test
    public void historyInDirectionsModeSetsTheRouteStart() throws Exception {
        TestHost.installData();
        EasySearchHistoryTable history = new EasySearchHistoryTable(TestHost.app());
        // The history table is created and filled directly before the activity starts, so the
        // catalog's history mode has exactly one entry to show.
        history.createTableIfNotExists();
        ContentValues row = new ContentValues();
        row.put("name", "Station Café");
        row.put("address", "Station Road 15");
        row.put("server_id", "1006");
        row.put("latitude", "52.5199");
        row.put("longitude", "13.4105");
        row.put("map_id", "");
        history.insert(row);
        history.closeDatabase();
        // The directions panel is a premium feature.
        TestHost.bindBilling();
        BillingServiceStandIn.reportPurchaseForTest(Settings.MAP_SKU);
        SearchGlActivity activity = Robolectric.buildActivity(SearchGlActivity.class).setup().get();
        // Advances the looper clock by two seconds, so work posted with a delay during start-up
        // has run before the directions panel opens.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        activity.openDirectionFragment(false);
        idle();

        // The directions panel's "from the catalog" row
        activity.pickPointFromCatalog(true);
        CatalogFragment catalog = catalog(activity);
        ListView list = list(catalog);
        assertFalse(catalog.getView().findViewById(R.id.catalog_fragment_switch).isShown());
        assertEquals(Arrays.asList("Station Café"), rows(list, R.id.history_item_name));
        // Tapping the history row saves it as the route start under the app-suffixed preference
        // key and closes the catalog.
        tap(list, 0);

        Direction from = (Direction) new MyPreferencesManager(TestHost.app())
                .loadSerializable("from_direction_saved1900", Direction.class);
        assertEquals("Station Café", from.getName());
        assertEquals(52.5199, from.getLatitude(), 1e-6);
        assertFalse(catalog(activity).isAdded());
    }

    @Test
    public void withoutTheDatabaseTheFooterOffersTheDownload() throws Exception {
        TestHost.installData();
        // The anonymous subclass silences updateZipStatus; the helper is needed only to find the
        // database file's path.
        StartHelper startHelper = new StartHelper(TestHost.app(), "1900", new MyPreferencesManager(TestHost.app())) {
            @Override
            public void updateZipStatus(String status) {
            }
        };
        // Deleting the content database file makes the catalog fall back to its single download
        // footer.
        assertTrue(new File(startHelper.getObbDBPath()).delete());
        SearchGlActivity activity = Robolectric.buildActivity(SearchGlActivity.class).setup().get();
        ((NavigationView) activity.findViewById(R.id.map_drawer)).getMenu()
                .performIdentifierAction(R.id.map_drawer_catalog, 0);
        CatalogFragment catalog = catalog(activity);
        ListView list = list(catalog);
        // No map rows; the footer row is not an item a tap reaches.
        assertEquals(1, list.getAdapter().getCount());
        assertFalse(list.getAdapter().isEnabled(0));
        Button download = list.getAdapter().getView(0, null, list).findViewById(R.id.download_data_btn);

        // Free space: 2048 MB; the database needs more.
        new MyPreferencesManager(TestHost.app()).saveLongPreferences("db_file_size", 3L << 30);
        download.performClick();
        assertEquals("Error. No free space. You have: 2048 Mb. You need: 3072 Mb.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // 1L << 20 bytes is 1 MB, which fits. The click starts StartActivity and sets
        // is_db_need_update to 1 in the default preferences.
        new MyPreferencesManager(TestHost.app()).saveLongPreferences("db_file_size", 1L << 20);
        download.performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(StartActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(TestHost.app()).getInt("is_db_need_update", 0));

        // An empty history says so.
        ((android.widget.Switch) catalog.getView().findViewById(R.id.catalog_fragment_switch)).setChecked(true);
        assertEquals("History is empty", ShadowToast.getTextOfLatestToast());
    }
}
