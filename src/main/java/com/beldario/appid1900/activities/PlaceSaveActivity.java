package com.beldario.appid1900.activities;

import android.Manifest;
import android.app.Activity;
import android.arch.lifecycle.Lifecycle;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.graphhopper.util.shapes.BBox;
import com.beldario.appid1900.R;
import com.beldario.appid1900.ads.PromoHelper;
import com.beldario.appid1900.callbacks.MarkerController;
import com.beldario.appid1900.database.UserTable;
import com.beldario.appid1900.fragment.InfoWindowPagerFragment;
import com.beldario.appid1900.fragment.PicFragment;
import com.beldario.appid1900.helper.FirebaseUtil;
import com.beldario.appid1900.helper.FlurryUtil;
import com.beldario.appid1900.helper.Helper;
import com.beldario.appid1900.helper.LangHelper;
import com.beldario.appid1900.helper.MyPreferencesManager;
import com.beldario.appid1900.helper.Prefs;
import com.beldario.appid1900.helper.Settings;
import com.beldario.appid1900.holder.MainLayoutHolder;
import com.beldario.appid1900.objects.Marker;
import com.beldario.appid1900.tools.StartHelper;
import com.beldario.appid1900.views.FragmentStatePager;
import com.beldario.appid1900.views.SearchViewController;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.oscim.android.MapView;
import org.oscim.core.GeoPoint;
import org.oscim.core.MapPosition;
import org.oscim.map.Map;

/**
 * Base of the map screen: the layout with its vtm map, toolbar, drawer and round buttons, the
 * overlay controller (mapUi), the helpers the route screen uses and the interstitial trigger.
 */
public abstract class PlaceSaveActivity extends AppCompatActivity {

    protected MainLayoutHolder views;
    protected SearchViewController mapUi;
    protected Map map;
    // Both names stand for the one preferences manager.
    protected MyPreferencesManager prefsHelper;
    protected MyPreferencesManager preferencesManager;
    protected String mapId;
    // The map's colour (status bar for premium users, directions button, navigator title).
    protected int mapColor;
    protected FragmentManager fragmentManager;
    protected FirebaseUtil analytics;
    protected PlaceInfoPanel placeInfoPanel = new PlaceInfoPanel();
    protected StartHelper mapManager;
    protected LangHelper langHelper;
    protected BBox mapBounds;
    protected Location lastLocation;
    protected Helper fileHelper;
    protected boolean isRouteScreen = false;
    protected ArrayList<Marker> placeMarkers = new ArrayList<>();
    protected InterstitialTrigger interstitialTrigger = new InterstitialTrigger();
    protected AdLimiter adLimiter = new AdLimiter();
    protected ActionBarDrawerToggle drawerToggle;
    // Where the my-location marker stands; null until the first fix.
    private GeoPoint myLocationPoint;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_gl);
        views = new MainLayoutHolder(this);
        map = ((MapView) findViewById(R.id.map_view)).map();
        prefsHelper = new MyPreferencesManager(this);
        preferencesManager = prefsHelper;
        mapId = new Settings().getAppId(this);
        mapColor = ContextCompat.getColor(this, R.color.colorPrimary);
        fragmentManager = getSupportFragmentManager();
        analytics = new FirebaseUtil();
        fileHelper = new Helper(this);
        langHelper = new LangHelper(this);
        mapManager = new StartHelper(this, mapId, prefsHelper) {
            @Override
            public void updateZipStatus(String fileName) {
            }
        };
        // BBox takes minLon, maxLon, minLat, maxLat.
        mapBounds = new BBox(parseBorder(Prefs.getLeftBorder()), parseBorder(Prefs.getRightBorder()),
                parseBorder(Prefs.getBottomBorder()), parseBorder(Prefs.getTopBorder()));
        mapUi = new SearchViewController(this, views, mapColor);

        MapButtonListener mapButtonListener = new MapButtonListener();
        views.zoomInButton.setOnClickListener(mapButtonListener);
        views.zoomOutButton.setOnClickListener(mapButtonListener);
        views.compassButton.setOnClickListener(mapButtonListener);
        views.threeDButton.setOnClickListener(mapButtonListener);
        views.myLocationButton.setOnClickListener(mapButtonListener);

        if (!hasValidMapFiles()) {
            mapUi.showOutdatedDialog();
        }
    }

    /**
     * Public, because RouteListener (BaseInterstitialActivity) declares onStart and onStop, which
     * BillingHelper calls after a purchase. The framework calls them only on a screen that is not
     * started (onStart) or that its lifecycle has already stopped (onStop); a call on a started
     * screen comes from the purchase and only redraws the map: super would leave the activity and
     * its fragments stopped, and the next fragment commit would throw.
     */
    @Override
    public void onStart() {
        if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
            map.updateMap(true);
            return;
        }
        super.onStart();
    }

    @Override
    public void onStop() {
        if (!getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
            super.onStop();
        }
    }

    /**
     * A missing or unparsable border reads as 0.0, as in RegionBindHelper.
     */
    private double parseBorder(String value) {
        try {
            return Double.parseDouble(value);
        } catch (NumberFormatException e) {
            return 0.0;
        }
    }

    public abstract boolean hasValidMapFiles();

    public abstract void setBackIcon();

    public abstract void showInterstitial();

    /**
     * The toolbar is the action bar; its navigation button opens the drawer.
     */
    public void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }
        drawerToggle = new ActionBarDrawerToggle(this, views.drawerLayout, views.toolbar,
                R.string.map_drawer_open, R.string.map_drawer_close);
        views.drawerLayout.addDrawerListener(drawerToggle);
        drawerToggle.syncState();
    }

    public boolean isDrawerOpen() {
        return views.drawerLayout.isDrawerOpen(GravityCompat.START);
    }

    public void closeDrawer() {
        views.drawerLayout.closeDrawer(GravityCompat.START);
    }

    /**
     * The compass follows the map's bearing.
     */
    public void updateMapButtons() {
        mapUi.rotateCompass(map.getMapPosition().getBearing());
    }

    public void hideMapButtons() {
        mapUi.hideZoomButtons();
        mapUi.hideLocationAndDirections();
    }

    public void showMapButtons() {
        mapUi.showZoomButtons();
        mapUi.showLocationAndDirections();
    }

    /**
     * The route screen starts with a shown route; deleting the route with a reset ends it.
     */
    public void onRouteStateChanged(String state) {
        if (state.equals("showRoute")) {
            isRouteScreen = true;
        }
        sendEvent("map", "route state", state);
    }

    public void onRouteShown() {
        interstitialTrigger.fire();
    }

    public void onRouteInfoClicked() {
        analytics.logEvent("route_info_clicked", new Bundle());
    }

    public void sendEvent(String category, String action, String label) {
        HashMap<String, String> params = new HashMap<>();
        params.put(action, label);
        FlurryUtil.logEvent(category, params);
    }

    public void setSearchText(String text) {
        views.searchInput.setText(text);
    }

    public void clearSearchFocus() {
        views.searchInput.clearFocus();
        mapUi.hideKeyboard();
    }

    public void removeMarkers() {
        placeMarkers.clear();
        placeInfoPanel.hide();
        map.updateMap(true);
    }

    public void resetSearchPanel() {
        mapUi.enableSearchMode(false);
    }

    public void hideSearchPanel() {
        mapUi.showSearchPanel(false);
        mapUi.hideKeyboard();
    }

    /**
     * Premium users pass; others see the promo text and the purchase screen at that page.
     */
    public boolean checkPremiumFeature(String promoText, int position) {
        if (Prefs.isPremium()) {
            return true;
        }
        Toast.makeText(this, promoText, Toast.LENGTH_LONG).show();
        mapUi.addBuyFragment(position);
        return false;
    }

    public String getMapFolderName() {
        return "offlineMap" + mapId;
    }

    public boolean hasStoragePermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    public void requestStoragePermission(int requestCode) {
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
    }

    /**
     * Without the location permission it is asked for, and the caller stops for now.
     */
    public boolean isLocationAvailable() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 545);
            return false;
        }
        return true;
    }

    /**
     * Moves the my-location marker to the fix; null (no fix known) leaves it where it is.
     */
    public void updateMyLocation(Location location) {
        if (location == null) {
            return;
        }
        myLocationPoint = new GeoPoint(location.getLatitude(), location.getLongitude());
        map.updateMap(true);
    }

    /**
     * Centres the map on the my-location marker.
     */
    public void followLocation() {
        if (myLocationPoint == null) {
            return;
        }
        MapPosition pos = map.getMapPosition();
        pos.setPosition(myLocationPoint.getLatitude(), myLocationPoint.getLongitude());
        map.setMapPosition(pos);
        map.updateMap(true);
    }

    private class MapButtonListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            MapPosition pos = map.getMapPosition();
            if (v.getId() == R.id.map_zoom_in_button) {
                pos.setZoomLevel(pos.getZoomLevel() + 1);
            } else if (v.getId() == R.id.map_zoom_out_button) {
                pos.setZoomLevel(pos.getZoomLevel() - 1);
            } else if (v.getId() == R.id.map_compass_button) {
                pos.setBearing(0);
            } else if (v.getId() == R.id.map_3d_button) {
                pos.setTilt(pos.getTilt() == 0 ? 45 : 0);
            } else if (v.getId() == R.id.map_my_location_button) {
                if (!isLocationAvailable()) {
                    return;
                }
                if (lastLocation == null) {
                    Toast.makeText(PlaceSaveActivity.this, getString(R.string.map_my_position_not_found), Toast.LENGTH_SHORT).show();
                    return;
                }
                updateMyLocation(lastLocation);
                followLocation();
                return;
            }
            map.setMapPosition(pos);
            map.updateMap(true);
            updateMapButtons();
        }
    }

    /**
     * The place info panel at the bottom of the map: the place's name with its favourite toggle,
     * and the pages of a place of the content database.
     */
    protected class PlaceInfoPanel {
        private HashMap<String, String> place;

        public void hide() {
            mapUi.hideBottomPanel();
        }

        public void show(HashMap<String, String> place) {
            this.place = place;
            CheckBox favorite = findViewById(R.id.map_place_favorite);
            favorite.setOnCheckedChangeListener(null);
            favorite.setText(place.get("name"));
            UserTable userTable = new UserTable(PlaceSaveActivity.this);
            userTable.createTableIfNotExists();
            favorite.setChecked(userTable.select(new String[]{"id"}, "favorite=? AND server_id=? AND name=?",
                    new String[]{"1", place.get("server_id"), place.get("name")}).size() > 0);
            userTable.closeDatabase();
            favorite.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    setFavorite(isChecked);
                }
            });
            ((ViewPager) findViewById(R.id.map_place_pager)).setAdapter(new PlacePages(place));
            mapUi.showBottomPanel();
        }

        /**
         * The place is kept in the user database's markers, where the favourites list reads it.
         */
        private void setFavorite(boolean isFavorite) {
            UserTable userTable = new UserTable(PlaceSaveActivity.this);
            String[] args = {place.get("server_id"), place.get("name")};
            ContentValues values = new ContentValues();
            values.put("favorite", isFavorite ? "1" : "0");
            if (userTable.select(new String[]{"id"}, "server_id=? AND name=?", args).size() > 0) {
                userTable.update(values, "server_id=? AND name=?", args);
            } else {
                for (String column : new String[]{"name", "address", "latitude", "longitude", "server_id"}) {
                    values.put(column, place.get(column));
                }
                values.put("app_id", mapId);
                userTable.insert(values);
            }
            userTable.closeDatabase();
        }
    }

    /**
     * A place's pages: its text, then its photo (the downloaded thumbnail, else the server's) with
     * the photo's author; an address has none.
     */
    private class PlacePages extends FragmentStatePager {
        private HashMap<String, String> place;

        PlacePages(HashMap<String, String> place) {
            super(fragmentManager);
            this.place = place;
        }

        @Override
        public Fragment getItem(int position) {
            if (position == 0) {
                InfoWindowPagerFragment text = InfoWindowPagerFragment.newInstance(place.get("description"));
                text.setListener((MarkerController) PlaceSaveActivity.this);
                return text;
            }
            String serverId = place.get("server_id");
            File pic = new File(fileHelper.getMobotexFolder() + "pics/" + mapId + "/" + serverId + ".jpg");
            Bundle args = new Bundle();
            args.putString("pic_url", pic.exists() ? Uri.fromFile(pic).toString()
                    : "http://mt.appdata.example/files/jsonsGuidePreview/" + mapId + "/pics/" + serverId + "/204x204.jpg");
            args.putString("owner", place.get("author"));
            args.putString("license", place.get("license"));
            args.putString("original", place.get("authorUrl"));
            PicFragment photo = new PicFragment();
            photo.setArguments(args);
            return photo;
        }

        @Override
        public int getCount() {
            return place.get("server_id").isEmpty() ? 0 : 2;
        }
    }

    /**
     * Asks its listener for an interstitial when a route has been shown.
     */
    protected static class InterstitialTrigger {
        private PlaceSaveActivity listener;

        public void setListener(PlaceSaveActivity listener) {
            this.listener = listener;
        }

        public void fire() {
            if (listener != null) {
                listener.showInterstitial();
            }
        }
    }

    /**
     * Interstitials only for users who see promos: not premium and online.
     */
    protected static class AdLimiter {
        public boolean isAllowed(Activity activity) {
            return new PromoHelper().isPromoAllowed(activity);
        }
    }
}
