/*
 * Plans and shows a route between two user-chosen points on an offline map, and optionally hands
 * the result to a turn-by-turn navigator that follows the device location and speaks instructions.
 * A request flows from startRouteGeneration through generateRoute, which starts loading a
 * GraphHopper graph from the map folder and waits on a worker thread until it is ready. It then
 * goes through onRouteReady, calcRoute and calculatePath, which routes on a thread pool and
 * reports back in onPostExecute, and ends in showRouteResult and applyRouteResponse, which draw
 * the path layer and either open the navigator or show the distance. The start and end Direction
 * objects are shared by the picking methods, persisted per map under keys ending in mapId and
 * saved across recreation together with the drawn points. The graph is closed after every
 * calculation, so each route request loads it again.
 */
package com.beldario.appid1900.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Path;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.graphhopper.GHRequest;
import com.graphhopper.GHResponse;
import com.graphhopper.GraphHopper;
import com.graphhopper.PathWrapper;
import com.graphhopper.util.InstructionList;
import com.graphhopper.util.PointList;
import com.beldario.appid1900.R;
import com.beldario.appid1900.listener.OnDirectionsListener;
import com.beldario.appid1900.callbacks.NavigationListener;
import com.beldario.appid1900.billing.PromoChecker;
import com.beldario.appid1900.fragment.CatalogFragment;
import com.beldario.appid1900.tools.ToolbarSearch;
import com.beldario.appid1900.fragment.GetDirectionFragment;
import com.beldario.appid1900.fragment.NavigatorFragment;
import com.beldario.appid1900.helper.LogUtils;
import com.beldario.appid1900.helper.Prefs;
import com.beldario.appid1900.helper.V4Helper;
import com.beldario.appid1900.map_module.FavoriteListActivity;
import com.beldario.appid1900.map_module.GHAsyncTask;
import com.beldario.appid1900.map_module.MapHelper;
import com.beldario.appid1900.objects.Direction;
import com.beldario.appid1900.objects.MyGeoPoint;
import com.beldario.appid1900.objects.MyInstructionList;

import java.io.File;
import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.oscim.core.GeoPoint;
import org.oscim.core.MapPosition;
import org.oscim.layers.PathLayer;

/**
 * Abstract base whose map, mapBounds, prefsHelper, lastLocation, views and fragmentManager fields
 * come from an ancestor, since they are used here but not declared. The interfaces let it receive
 * location fixes, text-to-speech readiness and callbacks from the directions and navigator
 * fragments.
 */
public abstract class GetDirectionsActivity extends PlaceSaveActivity implements LocationListener, TextToSpeech.OnInitListener, OnDirectionsListener, NavigationListener {

    public final int requestCode = 5444;
    final String logTag = "DirectionsActivity";
    public final String editableName = "Editable";
    protected LinearLayout routeInfoLayout;
    protected ImageView routeDeleteIcon;
    protected ToolbarSearch mapControls;
    protected CatalogFragment catalogView;
    private SparseArray<HashMap<String, String>> directionCache = new SparseArray<>();
    private GetDirectionFragment directionFragment;
    PromoChecker promoChecker;

    /**
     * Start and end of the route. A 0 in either coordinate means the point has not been chosen,
     * which startRouteGeneration rejects. Both are replaced wholesale by swapPoints and by the
     * saved or restored copies, so other code must not keep references to them.
     */
    private Direction startDirection = null;
    private Direction endDirection = null;
    /**
     * Set while the directions panel or a route is on screen and cleared by deleteRoute.
     */
    protected boolean routeShown = false;
    private ProgressBar loadingBar;
    private TextView routeSizeText;
    /**
     * Route length in kilometres. It is summed over successful responses in applyRouteResponse and
     * saved with the route points so a recreated activity shows the same figure.
     */
    private double totalDistance = 0;
    /**
     * Destination coordinates chosen by calcRoute, after any out-of-bounds replacement.
     * centerMapOnRoute uses them, and 0 means nothing has been set yet.
     */
    private double centerLatitude;
    private double centerLongitude;
    /**
     * True while a background graph load is running. Together with a null graphHopper, it makes
     * isHopperReady report false.
     */
    private boolean hopperLoading;
    /**
     * Created by loadGraph on a background thread and closed and set to null after each route
     * calculation.
     */
    private GraphHopper graphHopper;
    /**
     * Successful responses, appended in showRouteResult and emptied by deleteRoute. showRouteInfo
     * does nothing while it is empty.
     */
    private ArrayList<GHResponse> routeResponses = new ArrayList<>();
    /**
     * The single route overlay on the map. It is replaced on every draw and its points are what
     * isOnRoute, onLocationChanged and onSaveInstanceState read.
     */
    private PathLayer routeLayer = null;
    /**
     * Instructions for the navigator. They are built only when turn guidance is on and the last
     * fix lies inside the map bounds, and cleared by deleteRoute.
     */
    protected MyInstructionList instructionList;
    private LocationManager locationManager;
    /**
     * Read from Prefs once in onCreate, whereas startRouteGeneration reads the same preference
     * again each time it runs.
     */
    private boolean turnEnabled = false;
    private final int accuracyThreshold = 40; // in meters
    private TextToSpeech textToSpeech;
    /**
     * Becomes true only when TextToSpeech reports SUCCESS in onInit. Until then announce drops
     * every phrase.
     */
    private boolean ttsReady = false;
    protected Menu optionsMenu;

    @Override
    public void onCreate(Bundle savedStateInstance) {
        // Both Directions must exist before super.onCreate, because callbacks triggered from it,
        // such as loadSavedFrom or loadSavedTo, read and write them.
        startDirection = new Direction();
        endDirection = new Direction();
        super.onCreate(savedStateInstance);
        CircleButtonListener circleButtonListener = new CircleButtonListener();
        views.circleButton.setOnClickListener(circleButtonListener);
        textToSpeech = new TextToSpeech(this, this);
        turnEnabled = Prefs.isTurnEnabled();
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        routeDeleteIcon = (ImageView) findViewById(R.id.map_routing_delete_icon);
        loadingBar = (ProgressBar) findViewById(R.id.map_routing_loader);
        routeInfoLayout = (LinearLayout) findViewById(R.id.map_routing_info);
        routeInfoLayout.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                onRouteInfoClicked();
                deleteRoute(true);
            }
        });
        routeSizeText = (TextView) findViewById(R.id.map_routing_size);
        setSupportActionBar(views.toolbar);
        setupActionBar();
        setBackIcon();
        directionFragment = new GetDirectionFragment();
        promoChecker = new PromoChecker();

        // On recreation, the Directions, drawn route, distance and instructions written by
        // onSaveInstanceState are put back. The saved Directions override whatever super.onCreate
        // loaded from preferences.
        if (savedStateInstance != null) {
            if (savedStateInstance.getSerializable("startDirection") != null) {
                startDirection = (Direction) savedStateInstance.getSerializable("startDirection");
                setFromName(startDirection.getName());
            }

            if (savedStateInstance.getSerializable("endDirection") != null) {
                endDirection = (Direction) savedStateInstance.getSerializable("endDirection");
                setToName(endDirection.getName());
            }

            Log.d("savedInstanceState", "startDirection = " + startDirection);
            Log.d("savedInstanceState", "endDirection = " + endDirection);

            // The route is stored as an ArrayList of MyGeoPoint, because the map's own point list
            // is converted by toMyGeoPoints before saving. Any other type under this key is
            // ignored.
            Serializable serializable = savedStateInstance.getSerializable("route_points");
            if (serializable != null && serializable instanceof ArrayList) {
                ArrayList<MyGeoPoint> pathLayer = (ArrayList<MyGeoPoint>) serializable;
                updateMapButtons();
                showRouteInfoLayout();
                totalDistance = savedStateInstance.getDouble("total_distance");
                setDistanceText(totalDistance);

                Log.d("Test", "drawRoute");
                // Passing false keeps the restored camera position. routeResponses stays empty
                // after a restore, so showRouteInfo ignores calls until a new route is calculated.
                drawRoute(pathLayer, false);
            }

            serializable = savedStateInstance.getSerializable("instructionList");
            if (serializable != null && serializable instanceof MyInstructionList) {
                instructionList = (MyInstructionList) serializable;
            }
        }
        mapUi.setupViews();
    }

    /**
     * Does nothing until the options menu has been created and stored in optionsMenu, or when the
     * menu has no search item.
     */
    public void setSearchVisible(boolean show) {
        if (optionsMenu != null) {
            MenuItem menuItem = optionsMenu.findItem(R.id.action_bar_search);
            if (menuItem != null) {
                menuItem.setVisible(show);
            }
        }
    }

    /**
     * Shows the info bar only for a route actually calculated in this activity instance. It also
     * slides the toolbar back and notifies onRouteStateChanged.
     */
    public void showRouteInfo() {
        if (routeResponses == null || routeResponses.size() <= 0) {
            return;
        }
        resetToolbarPosition();
        updateMapButtons();
        routeShown = true;
        showRouteInfoLayout();
        onRouteStateChanged("showRouteInfo");
    }

    protected void showRouteInfoLayout() {
        routeInfoLayout.setVisibility(View.VISIBLE);
        routeDeleteIcon.setVisibility(View.VISIBLE);
        loadingBar.setVisibility(View.GONE);
    }

    /**
     * Loading state of the same info bar: the delete icon is hidden so a route cannot be removed
     * while the spinner shows.
     */
    protected void showRouteLoader() {
        routeDeleteIcon.setVisibility(View.GONE);
        routeInfoLayout.setVisibility(View.VISIBLE);
        loadingBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void deleteRoute(final boolean resetSearchUi) {
        Log.d("GetDirectionsActivity", "deleteRoute");
        sendEvent("map", "vector", "delete route");
        routeShown = false;
        totalDistance = 0;
        if (routeLayer != null) {
            routeLayer.clearPath();
        }
        routeResponses.clear();

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideRouteInfoLayout();
                instructionList = null;
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                // The search reset only applies on the route screen. onRouteReady and the error
                // paths pass false, so they keep the search state when they clear an old route.
                if (isRouteScreen && resetSearchUi) {
                    setBackIcon();
                    setSearchText("");
                    clearSearchFocus();
                    placeMarkers.clear();
                    removeMarkers();
                    resetSearchPanel();
                    isRouteScreen = false;
                    GetDirectionsActivity.this.setSearchVisible(true);
                }
                onRouteStateChanged("deleteRoute");
                map.updateMap(true);
            }
        });
    }

    @Override
    public void swapPoints() {
        // Exchanges the two Direction references, then updates each label and re-saves each under
        // the key for its new role. The "from" key therefore ends up holding the former end point.
        Direction tmp = startDirection;
        startDirection = endDirection;
        setFromName(startDirection.getName());
        prefsHelper.saveSerializable("from_direction_saved" + mapId, startDirection);

        endDirection = tmp;
        setToName(endDirection.getName());
        prefsHelper.saveSerializable("to_direction_saved" + mapId, endDirection);
    }

    private boolean hasNavigatorFragment() {
        return getSupportFragmentManager().findFragmentByTag("navigator_fragment") != null;
    }

    /**
     * Pops the directions panel first, then adds the navigator under the tag that
     * hasNavigatorFragment looks for. A second call while one is present only shows an error
     * toast.
     */
    public void openNavigator(double totalDistance) {
        LogUtils.debug("GetDirectionsActivity", "openNavigatorFragment");
        closeDirectionFragment();
        if (!hasNavigatorFragment()) {
            LogUtils.debug("GetDirectionsActivity", "add NavigatorFragment");

            NavigatorFragment navigatorFragment = NavigatorFragment.newInstance(
                    totalDistance, mapColor,
                    mapUi.getStatusBarHeight());
            if (isDrawerOpen()) {
                closeDrawer();
            }
            mapUi.setControlsExpanded(true);
            hideMapButtons();
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.add(R.id.map_frame_container, navigatorFragment, "navigator_fragment");
            ft.addToBackStack(null);
            // commitAllowingStateLoss lets this run from asynchronous callbacks even after the
            // state has been saved. Such a commit may be lost if the activity is recreated.
            ft.commitAllowingStateLoss();
        } else {
            Toast.makeText(this, "Error to open navigation", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void openDirectionFragment(boolean loadHistory) {
        Log.d("GetDirectionsActivity", "openDirectionFragment 1");
        analytics.logEvent("openDirectionFragment", new Bundle());
        String offlineMapsPromo = getString(R.string.buy_premium_to_trace_route_offline);

        // Opens the panel only if it is not already attached and the premium check passes.
        // Attaching the same fragment instance twice would fail, so the isAdded test guards that.
        if (!directionFragment.isAdded() && checkPremiumFeature(offlineMapsPromo, 1)) {
            Log.d("GetDirectionsActivity", "openDirectionFragment 2");
            if (isDrawerOpen()) {
                closeDrawer();
            }
            placeInfoPanel.hide();
            mapUi.setControlsExpanded(true);
            hideMapButtons();
            directionFragment.setLoadHistory(loadHistory);
            routeShown = true;

            directionFragment.setBackgroundColor(mapColor);

            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.add(R.id.map_frame_container, directionFragment);
            ft.addToBackStack(null);
            ft.commitAllowingStateLoss();
        }
    }

    @Override
    public boolean hasValidMapFiles() {
        return mapManager.checkIsMapFilesValid();
    }

    /**
     * Rounds half-up through the decimal string rather than the binary value. For example, 2.00005
     * is read as "2.00005" and becomes 2.0001 at scale 4, then is returned as a float.
     */
    private float roundToScale(double value, int scale) {
        return new BigDecimal(Double.toString(value)).setScale(scale, BigDecimal.ROUND_HALF_UP).floatValue();
    }

    @Override
    public void loadSavedFrom() {
        Object fromObject = prefsHelper.loadSerializable("from_direction_saved" + mapId,
                Direction.class);
        Log.d("GetDirectionsActivity", "fromObject: " + fromObject);
        if (fromObject == null) {
            return;
        }
        startDirection = (Direction) fromObject;
        if (startDirection.isMyPosition()) {
            setMyLocationAsPoint(true);
        } else {
            setFromName(startDirection.getName());
        }
    }

    /**
     * Keeps the start label, the editable field and its display in step. An empty or null name
     * leaves all three unchanged.
     */
    private void setFromName(String name) {
        if (name == null || name.equals("")) {
            return;
        }
        startDirection.setName(name);
        directionFragment.setFromText(name);
        directionFragment.displayFrom(name);
    }

    private void setToName(String name) {
        if (name != null && !name.equals("")) {
            endDirection.setName(name);
            directionFragment.setToText(name);
            directionFragment.displayTo(name);
        } else {
            // With no name, the end point is labelled by its coordinates rounded to 4 decimals,
            // such as "12.3457, 45.6789". The Direction itself keeps its empty name.
            String text = String.format("%s, %s",
                    roundToScale(endDirection.getLatitude(), 4),
                    roundToScale(endDirection.getLongitude(), 4));
            directionFragment.setToText(text);
            directionFragment.displayTo(text);
        }
    }

    @Override
    public void loadSavedTo() {
        Object toObject = prefsHelper.loadSerializable("to_direction_saved" + mapId,
                Direction.class);
        Log.d("GetDirectionsActivity", "toObject: " + toObject);
        if (toObject == null) {
            return;
        }
        endDirection = (Direction) toObject;
        if (endDirection.isMyPosition()) {
            setMyLocationAsPoint(false);
        } else {
            setToName(endDirection.getName());
        }
    }

    public void hideRouteInfoLayout() {
        if (routeInfoLayout != null) {
            routeInfoLayout.setVisibility(View.GONE);
        }
    }

    /**
     * totalDistance is in kilometres and is divided by 1.60934 for miles, so 16.0934 km shows as
     * "10.00" followed by the mile label. Formatting follows the default locale, so the decimal
     * separator may be a comma.
     */
    public void setDistanceText(double totalDistance) {
        if (routeSizeText == null) {
            return;
        }

        if (Prefs.isMiles()) {
            routeSizeText.setText(String.format(Locale.getDefault(), "%.2f %s", totalDistance / 1.60934, getString(R.string.mile)));
        } else {
            routeSizeText.setText(String.format(Locale.getDefault(), "%.2f %s", totalDistance, getString(R.string.km_abbr)));
        }
    }

    @Override
    public void closeDirectionFragment() {
        LogUtils.debug("GetDirectionsActivity", "closeDirectionFragment");
        LogUtils.debug("MainView", "closeDirectionFragment");
        mapUi.showTopCircles(false);
        showMapButtons();
        fragmentManager.popBackStack();
    }

    @Override
    public void closeNavigatorFragment() {
        // Navigator counterpart of closeDirectionFragment. It also hides the route info bar and
        // pops the top back-stack entry.
        hideRouteInfoLayout();
        LogUtils.debug("MainView", "closeNavigatorFragment");
        mapUi.showTopCircles(false);
        showMapButtons();
        fragmentManager.popBackStack();
    }

    @Override
    public boolean startRouteGeneration() {
        if (promoChecker.shouldShowOfflineMapPromo(this, prefsHelper, langHelper)) {
            return true;
        }

        // A latitude or longitude of exactly 0 is treated as an unset field, and the dialog names
        // the missing field.
        if (startDirection.getLatitude() == 0 || startDirection.getLongitude() == 0) {
            mapUi.showMessageDialog("\"" + getString(R.string.routing_from) + "\" - " + getString(R.string.field_is_required));
            return true;
        }

        if (endDirection.getLatitude() == 0 || endDirection.getLongitude() == 0) {
            mapUi.showMessageDialog("\"" + getString(R.string.routing_to) + "\" - " + getString(R.string.field_is_required));
            return true;
        }

        // With turn guidance enabled, any open navigator is popped first so a new one can be added
        // when the route arrives.
        if (Prefs.isTurnEnabled()) {
            closeNavigatorFragment();
        }

        Intent intent = new Intent();

        intent.putExtra("startLat", startDirection.getLatitude());
        intent.putExtra("startLng", startDirection.getLongitude());

        intent.putExtra("endLat", endDirection.getLatitude());
        intent.putExtra("endLng", endDirection.getLongitude());

        intent.putExtra("startName", startDirection.getName());
        intent.putExtra("endName", endDirection.getName());

        String vehicle;

        // The routing profile is "car" unless the walking preference is set. The same string
        // selects the GraphHopper vehicle in calculatePath.
        if (!Prefs.isRouteTypeFoot()) {
            vehicle = "car";
            Log.d(logTag, vehicle);
            sendEvent("routing", "generate", "car");
        } else {
            vehicle = "foot";
            Log.d(logTag, vehicle);
            sendEvent("routing", "generate", "foot");
        }
        intent.putExtra("routingType", vehicle);

        generateRoute(vehicle, startDirection.getLatitude(), startDirection.getLongitude(), endDirection.getLatitude(), endDirection.getLongitude(), true);
        return false;
    }

    /**
     * Starts the graph load and, on a new thread, polls readiness once per second for at most 7
     * checks, then proceeds whether or not the graph is ready. If it is still null, the route call
     * fails with NullPointerException and the user sees the not-found message.
     */
    public void generateRoute(final String type, final double fromLat, final double fromLng, final double toLat, final double toLng, final boolean updateCenter) {
        analytics.logEvent("route_generate", new Bundle());
        LogUtils.debug("GetDirectionsActivity", "generateRoute for " + type);
        loadGraph(type);

        Thread t = new Thread() {
            int x = 0;

            @Override
            public void run() {
                // An interrupted sleep skips the x++ and retries, so interrupts do not shorten the
                // wait count.
                while (!isHopperReady() && x < 7) {
                    try {
                        // we need to wait until hopper is ready
                        Log.d("GetDirectionsActivity", "x= " + x);
                        sleep(1000);
                        x++;
                    } catch (InterruptedException ex) {
                    }
                }
                // Runs on the polling thread, not the UI thread, so onRouteReady posts its view
                // changes through runOnUiThread.
                GetDirectionsActivity.this.onRouteReady(fromLat, fromLng, toLat, toLng, type, updateCenter);
            }

        };
        t.start();
    }

    /**
     * Clears any previous route without resetting the search UI, switches the info bar to its
     * loading state and then starts the calculation.
     */
    public void onRouteReady(final double fromLat, final double fromLng, final double toLat, final double toLng, final String type, final boolean updateCenter) {
        analytics.logEvent("route_ready", new Bundle());

        deleteRoute(false);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                GetDirectionsActivity.this.showRouteLoader();
                GetDirectionsActivity.this.updateMapButtons();
            }
        });

        calcRoute(fromLat, fromLng, toLat, toLng, type, updateCenter);
    }

    /**
     * An endpoint outside mapBounds is replaced by the stored map centre and the user is warned
     * later. For example, a start point in another country routes from the centre of this map
     * instead.
     */
    public void calcRoute(double fromLat, double fromLng, double toLat, double toLng, String type, boolean updateCenter) {
        boolean usesOtherBBox = false;
        if (!mapBounds.contains(fromLat, fromLng)) {
            fromLat = getMapCenterLatitude();
            fromLng = getMapCenterLongitude();
            usesOtherBBox = true;
        }

        if (!mapBounds.contains(toLat, toLng)) {
            toLat = getMapCenterLatitude();
            toLng = getMapCenterLongitude();
            usesOtherBBox = true;
        }
        // The destination, possibly replaced, is kept so drawRoute can centre the map on it when
        // asked.
        centerLatitude = toLat;
        centerLongitude = toLng;

        calculatePath(fromLat, fromLng, toLat, toLng, usesOtherBBox, type, updateCenter);
    }

    /**
     * Routes on the thread pool and handles the result on the UI thread. errorCode carries the
     * failure kind from doInBackground to onPostExecute: 0 for none, 1 for an illegal state and 2
     * for any other runtime error.
     */
    private void calculatePath(final double fromLat, final double fromLng, final double toLat, final double toLng, final boolean usesOtherBBox, final String type, final boolean update) {
        Log.d("GetDirectionsActivity", "calculating path ..." + fromLat + ", " + fromLng
                + "," + toLat + "," + toLng + ", type = " + type);
        sendEvent("map", "vector", "start calc route");

        analytics.logEvent("route_start_calculate", new Bundle());

        new AsyncTask<Void, Void, GHResponse>() {
            int errorCode = 0;

            @Override
            protected GHResponse doInBackground(Void... params) {
                // A start of 0 means calcRoute had to use a map centre that was never stored. No
                // request is made and the result is reported as route not found.
                if (fromLat == 0 || fromLng == 0) {
                    return null;
                }

                try {
                    // Bidirectional A* is requested with turn instructions enabled, which
                    // applyRouteResponse needs to build the navigator's instruction list.
                    GHRequest req = new GHRequest(fromLat, fromLng, toLat, toLng).setVehicle(type).setAlgorithm("astarbi");
                    req.getHints().put("instructions", "true");
                    return GetDirectionsActivity.this.graphHopper.route(req);
                } catch (IllegalStateException e) {
                    errorCode = 1;
                } catch (NullPointerException e) {
                    errorCode = 2;
                } catch (RuntimeException e) {
                    errorCode = 2;
                }
                return null;
            }

            @Override
            protected void onPostExecute(GHResponse response) {
                Log.d("GetDirectionsActivity", "onPostExecute");

                if (usesOtherBBox) {
                    Toast.makeText(GetDirectionsActivity.this, getString(R.string.location_outside_the_map), Toast.LENGTH_LONG).show();
                }
                // The graph is closed after every calculation, whether it succeeded or failed, so
                // the next route request loads it from disk again through loadGraph.
                GetDirectionsActivity.this.closeHopper();
                // A null response or one with errors removes the loading bar by deleting the
                // route, after a toast chosen by errorCode. Codes 2 and 0 show the same text.
                if (response == null || response.hasErrors()) {
                    sendEvent("map", "vector", "end calc route with error");
                    if (errorCode == 1) {
                        Toast.makeText(GetDirectionsActivity.this, getString(R.string.update_your_map), Toast.LENGTH_SHORT).show();
                        GetDirectionsActivity.this.deleteRoute(false);
                    } else if (errorCode == 2) {
                        Toast.makeText(GetDirectionsActivity.this, getString(R.string.routing_route_not_found), Toast.LENGTH_SHORT).show();
                        GetDirectionsActivity.this.deleteRoute(false);
                    } else {
                        Toast.makeText(GetDirectionsActivity.this, getString(R.string.routing_route_not_found), Toast.LENGTH_SHORT).show();
                        GetDirectionsActivity.this.deleteRoute(false);
                    }
                } else {

                    GetDirectionsActivity.this.showRouteResult(response, update);
                    GetDirectionsActivity.this.updateMapButtons();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);

    }

    private void showRouteResult(GHResponse response, boolean update) {
        LogUtils.debug("GetDirectionsActivity", "calc success");
        sendEvent("activation", "get directions", "load");
        analytics.logEvent("route_end_calculate", new Bundle());
        sendEvent("map", "vector", "end calc route success");
        // Adding at index size() appends, so the list holds responses in arrival order.
        routeResponses.add(routeResponses.size(), response);

        showRouteInfoLayout();
        onRouteStateChanged("showRoute");
        hideSearchPanel();
        applyRouteResponse(response, update);
        onRouteShown();
    }

    /**
     * Uses only the best path. Its points are drawn, centring the map if update is true, and its
     * distance is added to totalDistance. The screen is kept on while the route is shown, until
     * deleteRoute clears the flag.
     */
    private void applyRouteResponse(GHResponse ghResponse, boolean update) {
        if (!ghResponse.hasErrors()) {

            PathWrapper bestPathWrapper = ghResponse.getBest();
            drawRoute(toMyGeoPoints(bestPathWrapper.getPoints()), update);
            // getDistance() is in meters, so dividing by 100 and then by 10 gives kilometers:
            // 12345 m becomes 12.345 km. The sum accumulates across responses and is reset to zero
            // only in deleteRoute.
            totalDistance += (bestPathWrapper.getDistance() / 100 / 10d);

            // The navigator is opened only when guidance is enabled and a fix exists inside the
            // map bounds. Otherwise just the distance text is updated, and instructionList stays
            // null.
            if (turnEnabled && lastLocation != null && mapBounds.contains(lastLocation.getLatitude(), lastLocation.getLongitude())) {
                instructionList = new MyInstructionList(bestPathWrapper.getInstructions(), null);
                openNavigator(totalDistance);
            } else {
                setDistanceText(totalDistance);
            }
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            Log.d(logTag, "calc error:" + ghResponse.getErrors());
        }
    }

    @Override
    public InstructionList getInstructions() {
        return instructionList;
    }

    @Override
    public Location getCurrentLocation() {
        return lastLocation;
    }

    /**
     * A null list, which toMyGeoPoints returns for an empty path, draws nothing and leaves the old
     * layer on the map.
     */
    private void drawRoute(ArrayList<MyGeoPoint> mGeoPoints, boolean update) {
        Log.d(logTag, "draw calc");
        if (mGeoPoints == null) {
            return;
        }
        // A new layer is created on every draw and replaces the previous one on the map, so
        // routeLayer, which deleteRoute clears, is the only route layer.
        map.layers().remove(routeLayer);
        // The path is drawn 6 units wide in a fixed colour. Points are added before the layer is
        // attached, and the map is redrawn once at the end.
        routeLayer = new PathLayer(map, Color.parseColor("#ff7f50"), 6);
        for (int i = 0; i < mGeoPoints.size(); i++) {
            GeoPoint geoPoint = new GeoPoint(mGeoPoints.get(i).getLatitude(), mGeoPoints.get(i).getLongitude());
            routeLayer.addPoint(geoPoint);
        }
        // Centres on the destination stored by calcRoute, not on the route's midpoint.
        if (update) {
            centerMapOnRoute();
        }

        map.layers().add(routeLayer);
        map.updateMap(true);
    }

    /**
     * Reuses the current MapPosition so zoom, tilt and rotation are kept and only the centre
     * moves. A 0 coordinate means no destination has been set.
     */
    private void centerMapOnRoute() {
        if (map != null && centerLatitude != 0 && centerLongitude != 0) {
            MapPosition pos = map.getMapPosition();
            pos.setPosition(centerLatitude, centerLongitude);
            map.setMapPosition(pos);
        }
    }

    /**
     * Safe to call repeatedly: a null graph is skipped and the field always ends up null.
     * System.gc is only a request to the runtime to reclaim the released graph memory.
     */
    private void closeHopper() {
        Log.d(logTag, "Clear hopper");
        if (graphHopper != null) {
            graphHopper.close();
        }
        graphHopper = null;
        System.gc();
    }

    /**
     * Ready means a graph object exists and no load is in progress. A failed load leaves the
     * object in place, so readiness rests on hopperLoading being cleared.
     */
    private boolean isHopperReady() {
        if (graphHopper == null || hopperLoading) {
            Log.d(logTag, "Prepare finished but hopper not ready. This happens when there was an error while loading the files");
            return false;
        }
        return true;
    }

    /**
     * Counts load attempts across retries. It is reset to 0 after a success or after the third
     * failed attempt.
     */
    int hopperRetryCount = 0;

    /**
     * Builds a mobile GraphHopper instance on a background thread and loads the prepared graph
     * folder for the current map. The type parameter is only passed on to retries, and the vehicle
     * is chosen per request in calculatePath.
     */
    private void loadGraph(final String type) {
        new GHAsyncTask<Void, Void, Path>() {

            @Override
            protected Path saveDoInBackground(Void... voids) throws Exception {
                return loadInBackground(voids);
            }

            protected Path loadInBackground(Void... params) throws Exception {
                // The counter is bumped before loading. The first attempt makes it 1, and each
                // retry triggered in onLoaded raises it, so at most three attempts run before it
                // is reset.
                hopperRetryCount++;
                hopperLoading = true;

                // GraphHopper specific:
                graphHopper = new GraphHopper().forMobile();

                // Contraction hierarchies are turned off for maps that V4Helper selects, so those
                // graphs are routed without that preprocessing.
                if (V4Helper.isMapMustV4(mapId)) {
                    graphHopper.setCHEnabled(false);
                }

                File baseDirectory = new File(fileHelper.getMobotexFolder());
                String folderName = getMapFolderName();
                baseDirectory = new File(baseDirectory, folderName);
                String localBasePath = baseDirectory.getAbsolutePath();

                // GraphHopper expects the graph folder name to end in "-gh", so a map folder such
                // as ".../city" is loaded from ".../city-gh". A name already ending in "-gh" is
                // used unchanged.
                if (!localBasePath.endsWith("-gh")) {
                    localBasePath += "-gh";
                }
                Log.d("GetDirectionsActivity", "Path: " + localBasePath);
                graphHopper.load(localBasePath);
                return null;
            }

            @Override
            protected void onPostExecute(Path path) {
                onLoaded(path);
            }

            // On failure the broken graph is closed and a new load is started while
            // hopperRetryCount is below 3. Either way, loading is then marked finished, even
            // though a retry may still be running.
            protected void onLoaded(Path path) {
                if (hasError()) {
                    Log.d(logTag, "An error happend while creating graph: " + getErrorMessage());
                    // retry loading the graph a limited number of times; the failed graph is
                    // closed first, as the retry replaces it
                    if (hopperRetryCount < 3) {
                        closeHopper();
                        loadGraph(type);
                    } else {
                        hopperRetryCount = 0;
                    }
                } else {
                    Log.d(logTag, "Finished loading graph.");
                    hopperRetryCount = 0;
                }
                hopperLoading = false;
            }

        }.execute();
    }

    @Override
    public void pickPointFromCatalog(boolean isFrom) {
        if (!hasStoragePermission()) {
            requestStoragePermission(544);
            return;
        }
        directionFragment.closeDrawer();
        closeDirectionFragment();
        mapUi.showSearchPanel(false);
        mapUi.hideBottomPanel();
        mapUi.setControlsExpanded(true);
        hideRouteInfoLayout();
        updateMapButtons();
        catalogView.setFromDirections(true);
        mapControls.setSearchEnabled(true);
        mapControls.setButtonsEnabled(true);
        mapUi.showCatalogFragment(isFrom);

        // The catalog is opened in directions mode, and setPickingFrom tells it whether the chosen
        // place fills the start or the end field.
        showCatalogFragment(true);
        if (isFrom) {
            catalogView.setPickingFrom(true);
        } else {
            catalogView.setPickingFrom(false);
        }
    }

    public void showCatalogFragment(boolean fromDirections) {
        analytics.logEvent("showCatalog", new Bundle());
        mapUi.setControlsExpanded(true);
        hideMapButtons();
        mapUi.addCatalogFragment(fromDirections);
    }

    /**
     * Uses the last accepted fix as the start point and labels it with rounded coordinates. If the
     * fix lies outside the map, the stored map centre is used instead but the point stays flagged
     * as the user's position.
     */
    private void setMyLocationAsFrom() {
        Log.d("GetDirectionsActivity", "setMyLocationToFrom");
        if (!isLocationAvailable()) {
            return;
        }
        if (lastLocation != null) {
            startDirection.setMyPosition(true);
            // The bounds check here uses MapHelper, while calcRoute checks mapBounds.
            if (!MapHelper.isPointInMap(lastLocation.getLatitude(), lastLocation.getLongitude())) {
                startDirection.setLatitude(getMapCenterLatitude());
                startDirection.setLongitude(getMapCenterLongitude());
                Toast.makeText(this, getString(R.string.location_outside_the_map), Toast.LENGTH_LONG).show();
            } else {
                startDirection.setLatitude(lastLocation.getLatitude());
                startDirection.setLongitude(lastLocation.getLongitude());
            }
            // The coordinates are rounded to 4 decimal places, roughly 11 m of latitude, which is
            // enough for a label. The Direction itself keeps the full values.
            String text = String.format("%s, %s",
                    roundToScale(startDirection.getLatitude(), 4),
                    roundToScale(startDirection.getLongitude(), 4));
            Log.d("GetDirectionsActivity", "name = " + text);
            startDirection.setName(text);
            prefsHelper.saveSerializable("from_direction_saved" + mapId, startDirection);
            directionFragment.setFromText(text);
            directionFragment.displayFrom(text);
        } else {
            sendEvent("routing", "start point", "my location not found");
            Toast.makeText(this, getString(R.string.map_my_position_not_found), Toast.LENGTH_SHORT).show();
        }
    }

    private void setMyLocationAsTo() {
        if (!isLocationAvailable()) {
            return;
        }
        if (lastLocation != null) {
            endDirection.setMyPosition(true);
            if (!MapHelper.isPointInMap(lastLocation.getLatitude(), lastLocation.getLongitude())) {
                endDirection.setLatitude(getMapCenterLatitude());
                endDirection.setLongitude(getMapCenterLongitude());
                Toast.makeText(this, getString(R.string.location_outside_the_map), Toast.LENGTH_LONG).show();
            } else {
                endDirection.setLatitude(lastLocation.getLatitude());
                endDirection.setLongitude(lastLocation.getLongitude());
            }
            String text = String.format("%s, %s",
                    roundToScale(endDirection.getLatitude(), 4),
                    roundToScale(endDirection.getLongitude(), 4));
            endDirection.setName(text);
            prefsHelper.saveSerializable("to_direction_saved" + mapId, endDirection);
            directionFragment.setToText(text);
            directionFragment.displayTo(text);
        } else {
            sendEvent("routing", "end point", "my location not found");
            Toast.makeText(this, getString(R.string.map_my_position_not_found), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void setMyLocationAsPoint(boolean isFrom) {
        if (isFrom) {
            setMyLocationAsFrom();
        } else {
            setMyLocationAsTo();
        }
    }

    @Override
    public void pickPointFromFavorites(boolean isFrom) {
        if (isFrom) {
            sendEvent("routing", "start point", "favorite");
            startActivityForResult(new Intent(this, FavoriteListActivity.class), 464);
        } else {
            sendEvent("routing", "end point", "favorite");
            startActivityForResult(new Intent(this, FavoriteListActivity.class), 741);
        }
    }

    /**
     * Reads the map centre saved as a string preference. An empty string yields 0, which
     * downstream checks treat as unset, and a non-numeric value makes Double.valueOf throw
     * NumberFormatException.
     */
    public double getMapCenterLatitude() {
        String centerLatitudeString = prefsHelper
                .loadStringPreferences("latitude_center");
        Log.d("DirectionsActivity", "centerLatitudeString= " + centerLatitudeString);
        if (!centerLatitudeString.equals("")) {
            return Double.valueOf(centerLatitudeString);

        } else {
            return 0;
        }
    }

    public double getMapCenterLongitude() {
        String centerLongitudeString = prefsHelper
                .loadStringPreferences("longitude_center");
        Log.d("DirectionsActivity", "centerLongitudeString= " + centerLongitudeString);
        if (!centerLongitudeString.equals("")) {
            return Double.valueOf(centerLongitudeString);

        } else {
            return 0;
        }
    }

    /**
     * The toolbar may have been slid off screen by translation. This animates it back to 0 over
     * 200 ms, and does nothing if it is already in place.
     */
    public void resetToolbarPosition() {
        if (views.toolbar.getTranslationY() != 0) {
            views.toolbar.animate().translationY(0).setDuration(200);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("GetDirectionsActivity", "onActivityResult");

        // 464 returns a favorite as the start point and 741 as the destination, matching the codes
        // sent in pickPointFromFavorites. A missing coordinate extra defaults to 0, which startRouteGeneration later
        // rejects.
        if (requestCode == 464) {
            if (resultCode == Activity.RESULT_OK) {
                double lat = data.getDoubleExtra("latitude", 0);
                double lon = data.getDoubleExtra("longitude", 0);
                String name = data.getStringExtra("name");

                setFromLocation(lat, lon, name);
                openDirectionFragment(false);
            }
        }

        if (requestCode == 741) {
            if (resultCode == Activity.RESULT_OK) {
                double lat = data.getDoubleExtra("latitude", 0);
                double lon = data.getDoubleExtra("longitude", 0);
                String name = data.getStringExtra("name");

                setToLocation(lat, lon, name);
                openDirectionFragment(false);
            }
        }
    }

    /**
     * Sets an explicitly chosen start point, clearing the "my position" flag so loadSavedFrom will
     * not replace it with the device location. A missing name falls back to rounded coordinates
     * before the point is saved.
     */
    public void setFromLocation(double lat, double lon, String name) {
        startDirection.setLatitude(lat);
        startDirection.setLongitude(lon);
        startDirection.setMyPosition(false);
        if (name == null || name.isEmpty()) {
            name = String.format(
                    "%s, %s",
                    roundToScale(startDirection.getLatitude(), 4),
                    roundToScale(startDirection.getLongitude(), 4));
        }
        startDirection.setName(name);
        setFromName(name);
        prefsHelper.saveSerializable("from_direction_saved" + mapId, startDirection);
    }

    @Override
    public void setToLocation(double latitude, double longitude, String name) {
        endDirection.setLatitude(latitude);
        endDirection.setLongitude(longitude);
        endDirection.setMyPosition(false);
        if (name == null || name.isEmpty()) {
            name = String.format("%s, %s",
                    roundToScale(endDirection.getLatitude(), 4),
                    roundToScale(endDirection.getLongitude(), 4));
        }
        endDirection.setName(name);
        setToName(name);
        prefsHelper.saveSerializable("to_direction_saved" + mapId, endDirection);
    }

    @Override
    public void setBackIcon() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && actionBar.getTitle() != null) {
            actionBar.setHomeAsUpIndicator(R.drawable.ic_menu_white_24dp);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        if (directionFragment.isAdded()) {
            outState.putBoolean("is_direction_added", true);
            closeDirectionFragment();
        }
        outState.putSerializable("endDirection", endDirection);
        outState.putSerializable("startDirection", startDirection);

        // The map's GeoPoint list is converted into serializable MyGeoPoint objects, which
        // onCreate turns back into a layer.
        if (routeLayer != null && routeLayer.getPoints().size() > 0) {
            outState.putSerializable("route_points", toMyGeoPoints(routeLayer.getPoints()));
            outState.putDouble("total_distance", totalDistance);
        }

        if (instructionList != null) {
            outState.putSerializable("instructionList", instructionList);
        }

        super.onSaveInstanceState(outState);
    }

    /**
     * Converts GraphHopper's point list. It returns null, not an empty list, for a null or empty
     * input, and drawRoute treats that as nothing to draw.
     */
    private ArrayList<MyGeoPoint> toMyGeoPoints(PointList points) {
        if (points == null || points.getSize() == 0) {
            return null;
        }

        ArrayList<MyGeoPoint> geoPoints = new ArrayList<>();
        for (int i = 0; i < points.getSize(); i++) {
            geoPoints.add(new MyGeoPoint(points.getLatitude(i), points.getLongitude(i)));
        }
        return geoPoints;
    }

    @Override
    public void onBackPressed() {
        if (directionFragment != null && directionFragment.isAdded()) {
            closeDirectionFragment();
        } else if (hasNavigatorFragment()) {
            deleteRoute(false);
            closeNavigatorFragment();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Same conversion for the map layer's points, with the same null result for an empty route.
     */
    private ArrayList<MyGeoPoint> toMyGeoPoints(List<GeoPoint> points) {
        if (points == null || points.size() == 0) {
            return null;
        }

        ArrayList<MyGeoPoint> geoPoints = new ArrayList<>();
        for (int i = 0; i < points.size(); i++) {
            geoPoints.add(new MyGeoPoint(points.get(i).getLatitude(), points.get(i).getLongitude()));
        }
        return geoPoints;
    }

    @Override
    public void onDrawerClosed() {
    }

    @Override
    public void onLocationChanged(Location location) {
        LogUtils.debug("GetDirectionsActivity", "onLocationChanged: " + location.getAccuracy());
        if (!location.hasAccuracy() || location.getAccuracy() >= accuracyThreshold) return;

        updateMyLocation(location);
        lastLocation = location;
        LogUtils.debug("GetDirectionsActivity", "onLocationChanged isNavigatorAdded: " + hasNavigatorFragment());
        LogUtils.debug("GetDirectionsActivity", "onLocationChanged pathLayer: " + routeLayer);
        // Navigation updates only run while guidance is on, a route is drawn and the navigator is
        // attached. The map then follows the user.
        if (turnEnabled && routeLayer != null && routeLayer.getPoints().size() > 0 && hasNavigatorFragment()) {
            LogUtils.debug("GetDirectionsActivity", "onLocationChanged showInstructions");
            NavigatorFragment navigatorFragment = (NavigatorFragment) getSupportFragmentManager().findFragmentByTag("navigator_fragment");
            navigatorFragment.updateNavigation(location);
            followLocation();
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    /**
     * Needs fine or coarse location permission, and returns quietly if neither is granted. Without
     * a current fix, it seeds lastLocation from the last known GPS fix and then from the network.
     */
    private void registerLocationUpdates() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            LogUtils.debug("Test", "Return");
            return;
        }

        LogUtils.debug("Test", "lastLocation: " + lastLocation);
        if (lastLocation == null) {
            lastLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            LogUtils.debug("Test", "Last location from GPS: " + lastLocation);
            updateMyLocation(lastLocation);
        }

        if (lastLocation == null) {
            lastLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            LogUtils.debug("Test", "Last location from Network: " + lastLocation);
            updateMyLocation(lastLocation);
        }

        // Existing registrations are removed first, so repeated onResume calls do not subscribe
        // this listener twice.
        locationManager.removeUpdates(this);
        List<String> providers = locationManager.getProviders(true);
        for (String provider : providers) {
            if (LocationManager.GPS_PROVIDER.equals(provider) || LocationManager.NETWORK_PROVIDER.equals(provider)) {
                LogUtils.debug("Test", "requestLocationUpdates: " + provider);
                // Only GPS and network providers are used, with updates at most once per second
                // and only after at least 5 m of movement.
                locationManager.requestLocationUpdates(provider, 1000, 5, this);
            }
        }
    }

    @Override
    public void announce(String phrase) {
        if (!ttsReady) {
            Log.e("GetDirectionsActivity", "TTS isn't init!");
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            textToSpeech.speak(phrase, TextToSpeech.QUEUE_FLUSH, null, null);
        } else {
            textToSpeech.speak(phrase, TextToSpeech.QUEUE_FLUSH, null);
        }
    }

    @Override
    public boolean isOnRoute(Location currentLocation) {
        if (routeLayer == null || routeLayer.getPoints() == null) return false;
        for (GeoPoint pathPoint : routeLayer.getPoints()) {
            Location pathPointLocation = new Location("");
            pathPointLocation.setLatitude(pathPoint.getLatitude());
            pathPointLocation.setLongitude(pathPoint.getLongitude());

            if (pathPointLocation.distanceTo(currentLocation) < 100) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onInit(int status) {
        if (status == TextToSpeech.SUCCESS) {
            ttsReady = true;
        }
    }

    /**
     * The circle button hides the directions panel when it is attached, otherwise it opens it with
     * history loading enabled.
     */
    private class CircleButtonListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.open_gl_circle) {
                if (directionFragment.isAdded()) {
                    directionFragment.hidePanel();
                } else {
                    openDirectionFragment(true);
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        locationManager.removeUpdates(this);
    }

    @Override
    public void onResume() {
        // The keep-screen-on flag is restored on return when a navigator is still attached,
        // because deleteRoute is the only place that clears it.
        super.onResume();
        registerLocationUpdates();
        if (hasNavigatorFragment()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        textToSpeech.shutdown();
    }
}
