/*
 * onCreate reads the regions once into the regions list. onResume sorts that same list and
 * rebuilds the adapter from it, so a clicked row's position is also its index in the list. The
 * subclass supplies the filters (isMapRequired, getAppId2), the last location, the event loggers
 * and what a pick does. backgroundColor and the file paths are read only in onCreate, so values
 * set later change neither the action bar nor the log.
 */
package com.beldario.mapbinder;

import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.beldario.appid1900.R;

import org.apache.commons.io.FileUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Region picker of the binder module: lists the regions of the relations files that BinderService
 * saved in filesDir, nearest first to the last location, and hands a pick to bindRegion. Each
 * region is {"id", "name", "coordinate_1".."coordinate_4"} (min lon, min lat, max lon, max lat),
 * as RegionBindHelper.matchRegion reads it.
 */
public abstract class BinderActivity extends AppCompatActivity {

    private static final String TAG = "BinderActivity";
    /**
     * Tried in this order; relations.json is read only when relations2.json yields no region.
     */
    private static final String[] RELATION_FILES = {"relations2.json", "relations.json"};

    protected int backgroundColor;
    private File dbFilePath;
    private String bindDbFilePath;
    private ListView listView;
    private List<Region> regions = new ArrayList<>();

    /**
     * distance starts at Float.MAX_VALUE so that, once sorted, a region without a centre comes
     * after every region that has one.
     */
    private static class Region {
        String id;
        String name;
        Location center;
        float distance = Float.MAX_VALUE;
    }

    public void setDbFilePath(File dbFilePath) {
        this.dbFilePath = dbFilePath;
    }

    public void setBindDbFilePath(String bindDbFilePath) {
        this.bindDbFilePath = bindDbFilePath;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.binder_activity);
        Log.d(TAG, "db: " + dbFilePath + ", bind folder: " + bindDbFilePath);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            // 0 means not set and keeps the theme's bar colour.
            if (backgroundColor != 0) {
                actionBar.setBackgroundDrawable(new ColorDrawable(backgroundColor));
            }
        }

        listView = findViewById(R.id.binder_listview);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes regions directly, because showRegions builds the adapter's
                // names from regions in their current order.
                Region region = regions.get(position);
                bindRegion(region.id, region.name);
            }
        });

        loadRegions();
        logFlurryEvent("binder", "open", null);
        logFirebaseEvent("binder_open");
    }

    @Override
    protected void onResume() {
        super.onResume();
        showRegions();
    }

    /**
     * Reads the first relations file that holds regions; the app's own region and regions without
     * a required map are left out.
     */
    private void loadRegions() {
        for (String fileName : RELATION_FILES) {
            try {
                // A missing or unreadable file throws; the exception is logged in the catch and
                // the next file is tried.
                String json = FileUtils.readFileToString(new File(getFilesDir(), fileName));
                Object obj = new JSONParser().parse(json);
                // A file whose top level isn't an array is skipped like a missing one.
                if (!(obj instanceof JSONArray)) continue;
                for (Object item : (JSONArray) obj) {
                    JSONObject entry = (JSONObject) item;
                    if (entry.get("id") == null || entry.get("name") == null) continue;
                    Region region = new Region();
                    region.id = entry.get("id").toString();
                    region.name = entry.get("name").toString();
                    // The check comes after the id is read, so the subclass decides for each id;
                    // the app's own id is compared as a string.
                    if (region.id.equals(getAppId2()) || !isMapRequired(region.id)) continue;
                    // A centre needs all four coordinates; if one is missing, center stays null.
                    if (entry.get("coordinate_1") != null && entry.get("coordinate_2") != null
                            && entry.get("coordinate_3") != null && entry.get("coordinate_4") != null) {
                        region.center = new Location("binder");
                        // The centre is the middle of the box: coordinate_1 13.0 and coordinate_3
                        // 14.0 give longitude 13.5, and coordinate_2 52.0 and coordinate_4 53.0
                        // give latitude 52.5.
                        region.center.setLongitude((Double.valueOf(entry.get("coordinate_1").toString())
                                + Double.valueOf(entry.get("coordinate_3").toString())) / 2);
                        region.center.setLatitude((Double.valueOf(entry.get("coordinate_2").toString())
                                + Double.valueOf(entry.get("coordinate_4").toString())) / 2);
                    }
                    regions.add(region);
                }
            } catch (Exception e) {
                // An entry that isn't an object, or a coordinate that isn't a number, ends this
                // file's loop, and the regions added before it are kept.
                Log.d(TAG, fileName + ": " + e.toString());
            }
            // The first file that gives any region wins, even if it was read only partly.
            if (!regions.isEmpty()) break;
        }
    }

    /**
     * Sorts by the distance from the last location to each region's centre; without a location
     * the file order stays.
     */
    private void showRegions() {
        // Runs on every resume, so a newer location reorders the list.
        Location location = getLastLocation();
        if (location != null) {
            for (Region region : regions) {
                // distanceTo gives metres; regions without a centre keep Float.MAX_VALUE.
                if (region.center != null) region.distance = location.distanceTo(region.center);
            }
            // Collections.sort is stable, so equal distances, including all regions without a
            // centre, keep their relative order.
            Collections.sort(regions, new Comparator<Region>() {
                @Override
                public int compare(Region a, Region b) {
                    return Float.compare(a.distance, b.distance);
                }
            });
        }
        List<String> names = new ArrayList<>();
        for (Region region : regions) {
            names.add(region.name);
        }
        // A new adapter is set each time, so the rows follow the sorted order.
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
    }

    protected abstract boolean isMapRequired(String id);

    protected abstract void logFlurryEvent(String eventName, String key, String value);

    public abstract String getAppId2();

    protected abstract void logFirebaseEvent(String eventName);

    public abstract void bindRegion(String id, String name);

    protected abstract Location getLastLocation();
}
