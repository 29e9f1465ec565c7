/*
 * Robolectric tests for routing on the map screen SearchGlActivity: premium gating of the
 * directions panel, car and foot routes with swapped endpoints, endpoints outside the map, and
 * spoken turn hints that survive recreation and rerouting. The helpers act as a user would.
 * openMap installs data, binds billing and sets the purchase before the first GPS fix. pickRoute
 * stores a favourite and feeds it back through FavoriteListActivity's result. generate taps
 * Generate and waits for a new path layer or a toast. Time moves only by running the main looper
 * through idle and fix.
 */
package com.beldario.appid1900.activities;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.BillingServiceStandIn;
import com.beldario.appid1900.R;
import com.beldario.appid1900.TestHost;
import com.beldario.appid1900.database.UserTable;
import com.beldario.appid1900.helper.Prefs;
import com.beldario.appid1900.map_module.FavoriteListActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.oscim.android.MapView;
import org.oscim.layers.Layer;
import org.oscim.layers.PathLayer;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GetDirectionsActivityTest {

    /**
     * The purchase reported to BillingServiceStandIn is static and outlives a test, so it is reset
     * to none after each one.
     */
    @After
    public void unpaid() {
        BillingServiceStandIn.reportPurchaseForTest(null);
    }

    /** The installed map screen, bought or not (the app restores it), with a fix at Market Street. */
    private static ActivityController<SearchGlActivity> openMap(boolean paid) throws Exception {
        TestHost.installData();
        TestHost.bindBilling();
        BillingServiceStandIn.reportPurchaseForTest(paid ? "offline_map_access1900" : null);
        // GPS must be enabled before setup so the screen accepts the simulated fixes.
        shadowOf(TestHost.app().getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ActivityController<SearchGlActivity> controller = Robolectric.buildActivity(SearchGlActivity.class).setup();
        fix(52.514, 13.406);
        // Confirms that the restore during setup set premium to match the requested purchase.
        assertEquals(paid, Prefs.isPremium());
        return controller;
    }

    /** A GPS fix, two seconds after the last one. */
    private static void fix(double lat, double lon) {
        // Moving the clock two seconds first gives each fix a later elapsed-realtime timestamp
        // than the one before.
        idle(2000);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(10);
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(TestHost.app().getSystemService(LocationManager.class)).simulateLocation(location);
        // Runs the location callbacks queued by simulateLocation.
        idle(0);
    }

    /** Opens the panel; From: my location (drawer row 0), To: a favourite (row 2) picked in the list. */
    private static void pickRoute(SearchGlActivity activity, String name, double lat, double lon) {
        UserTable favorites = new UserTable(activity);
        favorites.createTableIfNotExists();
        ContentValues favorite = new ContentValues();
        favorite.put("name", name);
        favorite.put("latitude", lat);
        favorite.put("longitude", lon);
        favorite.put("favorite", 1);
        // The new row is expected last in the favourites list, which is why the click below picks
        // count - 1.
        favorites.insert(favorite);
        favorites.closeDatabase();
        click(activity, R.id.open_gl_circle);
        activity.setMyLocationAsPoint(true);
        activity.pickPointFromFavorites(false);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        FavoriteListActivity list = Robolectric.buildActivity(FavoriteListActivity.class, intent).setup().get();
        ListView rows = list.findViewById(R.id.favorite_list_lv);
        shadowOf(rows).performItemClick(rows.getCount() - 1);
        // Delivers the list's result code and intent back to the map screen, as the system would
        // on finish.
        shadowOf(activity).receiveResult(intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        idle(0);
    }

    /** Taps Generate and waits until a route is drawn or a toast tells why not. */
    private static void generate(final SearchGlActivity activity) throws Exception {
        final int toasts = ShadowToast.shownToastCount();
        // Compared by identity: a different PathLayer means a new route was drawn, and a higher
        // toast count means generation ended with a message.
        final PathLayer before = route(activity);
        click(activity, R.id.get_directions_drawer_generate);
        idle(300); // the panel slides up
        TestHost.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return route(activity) != before || ShadowToast.shownToastCount() > toasts;
            }
        });
    }

    /**
     * Returns the last PathLayer in the map's layer order, or null if there is none.
     */
    private static PathLayer route(Activity activity) {
        PathLayer last = null;
        for (Layer layer : ((MapView) activity.findViewById(R.id.map_view)).map().layers()) {
            // Each later match overwrites the earlier one.
            last = layer instanceof PathLayer ? (PathLayer) layer : last;
        }
        return last;
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle(0);
    }

    private static void idle(long millis) {
        // idleFor moves the shadow clock forward and runs the tasks that fall due; with 0 it runs
        // only what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void directionsNeedPremium() throws Exception {
        SearchGlActivity activity = openMap(false).get();
        click(activity, R.id.open_gl_circle);
        // Without premium, the panel tap adds the purchase fragment, so the directions drawer and
        // its Generate button are never inflated.
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("pro_fragment"));
        assertNull(activity.findViewById(R.id.get_directions_drawer_generate));
    }

    @Test
    public void carAndFootRoutesAndSwappedPoints() throws Exception {
        SearchGlActivity activity = openMap(true).get();
        pickRoute(activity, "Garden Street", 52.518, 13.406);
        generate(activity);

        // By car around the pedestrian Old Town Walk: 203 m + 445 m + 203 m, centred on the end.
        assertEquals("0.85 km", text(activity, R.id.map_routing_size));
        // More than two points means the car route bends instead of running straight between the
        // endpoints.
        assertTrue(route(activity).getPoints().size() > 2);
        // The map is centred on the destination's latitude, 52.518.
        assertEquals(52.518, ((MapView) activity.findViewById(R.id.map_view)).map().getMapPosition().getLatitude(), 1e-9);

        // The route info bar deletes the route.
        click(activity, R.id.map_routing_info);
        // The info bar hides, and the route layer stays but is emptied.
        assertEquals(View.GONE, activity.findViewById(R.id.map_routing_info).getVisibility());
        assertTrue(route(activity).getPoints().isEmpty());

        // The panel restores both points of this map, swaps them and keeps them swapped.
        click(activity, R.id.open_gl_circle);
        assertEquals("Garden Street", text(activity, R.id.get_directions_drawer_to));
        // Swap, close and reopen: From now shows the favourite, and To shows the start fix
        // formatted as "52.514, 13.406".
        click(activity, R.id.get_directions_drawer_change);
        click(activity, R.id.get_directions_drawer_close);
        idle(300);
        click(activity, R.id.open_gl_circle);
        assertEquals("Garden Street", text(activity, R.id.get_directions_drawer_from));
        assertEquals("52.514, 13.406", text(activity, R.id.get_directions_drawer_to));

        // On foot straight along Old Town Walk (445 m), in miles.
        Prefs.setIsMiles(true);
        click(activity, R.id.get_directions_drawer_walk);
        generate(activity);
        assertEquals("0.28 mi", text(activity, R.id.map_routing_size));
    }

    @Test
    public void pointsOutsideTheMapBecomeItsCentre() throws Exception {
        SearchGlActivity activity = openMap(true).get();
        pickRoute(activity, "Munich", 48.137, 11.575);
        generate(activity);
        // Munich lies outside the map, so a toast says so, yet a route of at least two points is
        // still drawn.
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.location_outside_the_map)));
        assertTrue(route(activity).getPoints().size() > 1);

        // My location in Hamburg: "From" is the centre of map.osm's bounds that the install stored.
        fix(53.5511, 9.9937);
        // The Hamburg fix is outside the map too, so From takes the stored centre instead of the
        // fix.
        pickRoute(activity, "Garden Street", 52.518, 13.406);
        assertEquals("52.516, 13.4075", text(activity, R.id.get_directions_drawer_from));
        generate(activity);
        assertTrue(route(activity).getPoints().size() > 1);
    }

    @Test
    public void navigationHintsAlongTheRouteAndOffIt() throws Exception {
        // Turn hints are switched on before setup so the screen starts with them enabled.
        Prefs.setIsTurnEnabled(true);
        ActivityController<SearchGlActivity> controller = openMap(true);
        SearchGlActivity activity = controller.get();
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // Reports a successful engine start to the listener the screen registered, so the
        // spoken-text list below can fill.
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        pickRoute(activity, "Garden Street", 52.518, 13.406);
        generate(activity);
        // The navigator's total matches the 0.85 km route size from the car test.
        assertEquals("0.85 km", text(activity, R.id.navigator_total_distance));

        click(activity, R.id.navigator_go);
        assertEquals("turn left onto Fourth Avenue", text(activity, R.id.navigator_next_hint_text));
        assertEquals("204 m", text(activity, R.id.navigator_next_hint_dist));
        ImageView icon = activity.findViewById(R.id.navigator_hint_iv);
        assertEquals(R.drawable.left, shadowOf(icon.getDrawable()).getCreatedFromResId());
        // Spoken 20 m before the turn, and once as a warning about 270 m before the next one.
        fix(52.514, 13.4087);
        // After the fix moves east along the route, 668 m of the route remain.
        assertEquals("668 m", text(activity, R.id.navigator_info_distance));
        fix(52.5155, 13.409);
        fix(52.5156, 13.409);
        assertEquals("267 m", text(activity, R.id.navigator_next_hint_dist));
        // Each phrase appears once, in order, even though several fixes fell inside its range.
        assertEquals(Arrays.asList("turn left onto Fourth Avenue", "turn left onto Garden Street"), tts.getSpokenTextList());

        // A screen recreated from its parcelled state keeps the instructions and the started navigation.
        Bundle state = new Bundle();
        // Writing the bundle into a Parcel and reading it back forces the saved state through real
        // serialisation before a new screen restores from it.
        controller.saveInstanceState(state).pause().stop().destroy();
        Parcel parcel = Parcel.obtain();
        parcel.writeBundle(state);
        // Rewinds the parcel so readBundle starts at its beginning.
        parcel.setDataPosition(0);
        // The test's class loader lets readBundle find the app's Parcelable classes stored in the
        // state.
        activity = Robolectric.buildActivity(SearchGlActivity.class).setup(parcel.readBundle(getClass().getClassLoader())).get();
        // A new fix after recreation refreshes the hint from the restored instructions.
        fix(52.5157, 13.409);
        assertEquals("turn left onto Garden Street", text(activity, R.id.navigator_next_hint_text));

        // Off the route: the reload prompt; Reload routes again from my location.
        fix(52.5125, 13.4145);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.navigator_reload_root).getVisibility());
        final SearchGlActivity screen = activity;
        click(activity, R.id.navigator_reload);
        // Waits until the new route starts near the off-route fix (longitude above 13.414) instead
        // of at the old start.
        TestHost.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return route(screen).getPoints().size() > 0 && route(screen).getPoints().get(0).getLongitude() > 13.414;
            }
        });
        // The reroute from the new position measures 1.33 km.
        assertEquals("1.33 km", text(activity, R.id.navigator_total_distance));

        // Cancel ends the navigation and deletes the route.
        click(activity, R.id.navigator_cancel);
        // Cancel removes the navigator fragment, and the route layer is left empty.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("navigator_fragment"));
        assertTrue(route(activity).getPoints().isEmpty());
    }
}
