/*
 * Stores and applies the user's chosen region, and finds regions by coordinates. openRegion logs
 * the choice, saves it to preferences, applies the region data through RegionLoader and opens
 * StartActivity. matchRegion reads a JSON file of bounding boxes and reports the first box
 * containing a point to the listener set with setListener. The constructor loads the map border
 * rectangle from preferences for isInsideBorders, using 0.0 for any missing or unparsable side.
 */
package com.beldario.appid1900.binder_module;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.beldario.appid1900.callbacks.AnalyticsSink;
import com.beldario.appid1900.callbacks.ResultListener;
import com.beldario.appid1900.helper.LogUtils;
import com.beldario.appid1900.helper.MyPreferencesManager;
import com.beldario.appid1900.objects.MyGeoPoint;
import com.beldario.appid1900.start.RegionLoader;
import com.beldario.appid1900.start.StartActivity;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class RegionBindHelper {

    private MyPreferencesManager preferences;
    private ResultListener listener;
    Object cachedRegions = null;
    /**
     * Set by loadBorders from the constructor; call loadBorders again to pick up changed
     * preferences.
     */
    private double borderLeft, borderBottom, borderRight, borderTop;

    public enum BindSource {
        BinderModule, MapBinding, Drawer, Scheme
    }

    public RegionBindHelper(MyPreferencesManager preferences){
        borderLeft = 0.0;
        borderBottom = 0.0;
        borderRight = 0.0;
        borderTop = 0.0;

        this.preferences = preferences;
        loadBorders();
    }

    /**
     * Each side is parsed on its own. For example, left "12.5", bottom "", right "abc" and top
     * "48" give 12.5, 0.0, 0.0 and 48.0.
     */
    public void loadBorders(){
        String strLeft = preferences.loadStringPreferences("map_border_left");
        String strBottom = preferences.loadStringPreferences("map_border_bottom");
        String strRight = preferences.loadStringPreferences("map_border_right");
        String strTop = preferences.loadStringPreferences("map_border_top");

        if (strLeft != null && !strLeft.equals("")){
            try {
                borderLeft = Double.parseDouble(strLeft);
            } catch (NumberFormatException ex){
                borderLeft = 0.0;
            }
        }
        if (strBottom != null && !strBottom.equals("")){
            try {
                borderBottom = Double.parseDouble(strBottom);
            } catch (NumberFormatException ex){
                borderBottom = 0.0;
            }
        }
        if (strRight != null && !strRight.equals("")){
            try {
                borderRight = Double.parseDouble(strRight);
            } catch (NumberFormatException ex){
                borderRight = 0.0;
            }
        }
        if (strTop != null && !strTop.equals("")){
            try {
                borderTop = Double.parseDouble(strTop);
            } catch (NumberFormatException ex){
                borderTop = 0.0;
            }
        }
    }

    /**
     * The id is saved as "APP_ID" and the region data applied before StartActivity is launched
     * with "is_need_easymap_activity" and "refresh_map" set to true, so the stored state is
     * written first.
     */
    public void openRegion(AnalyticsSink analytics, Activity activity, String id, String name, MyGeoPoint point, BindSource bindSource) {
        String source;
        // Drawer is the else branch, so any source not matched above is logged as "drawer click".
        if (bindSource.equals(BindSource.BinderModule)){
            source = "item click";
        } else if (bindSource.equals(BindSource.MapBinding)){
            source = "map click";
        } else if (bindSource.equals(BindSource.Scheme)){
            source = "scheme click";
        } else {
            source = "drawer click";
        }
        analytics.sendEvent("region", source, "ID = " + id);

        if (name != null) preferences.saveStringPreferences("region_bind_activity_name_" + id, name);

        preferences.saveStringPreferences("APP_ID", id);

        // Keeps a set of the region ids chosen so far; choosing the same id again leaves the set
        // unchanged.
        Set<String> ids = preferences.loadStringSet("region_click_id");
        if (ids == null){
            ids = new HashSet<>();
        }
        ids.add(id);
        preferences.saveStringSet("region_click_id", ids);

        Intent intent = new Intent(activity, StartActivity.class);
        intent.putExtra("is_need_easymap_activity", true);
        intent.putExtra("refresh_map", true);
        if (point != null){
            intent.putExtra("my_geo_point", point);
        }

        RegionLoader regionLoader = new RegionLoader(activity, preferences, id);
        // When RegionLoader returns null, no region data is applied, but the activity is still
        // started.
        Object region = regionLoader.loadRegion();
        if (region != null){
            regionLoader.applyRegion((JSONObject) region);
        }

        activity.startActivity(intent);
    }

    public void setListener(ResultListener listener){
        this.listener = listener;
    }

    // finds the region whose bounds contain the point and reports it to the listener
    public void matchRegion(double latitude, double longitude, String regionsPath){
        // Nothing is reported when the file cannot be read or parsed, when no box matches, or when
        // the first matching box lacks "name" or "id". In that last case, later boxes are not
        // checked.
        Object obj = loadRegionJson(regionsPath);
        if (obj == null) return;
        JSONArray allRegions =  (JSONArray) obj;

        int regionCount = allRegions.size();

        for (int i=0; i<regionCount; i++) {
            JSONObject region =  (JSONObject) allRegions.get(i);
            if (region != null){
                // coordinate_1 and coordinate_3 are the longitude bounds, and coordinate_2 and
                // coordinate_4 are the latitude bounds. Regions missing any of them are skipped.
                Object lon1 = region.get("coordinate_1");
                Object lat1 = region.get("coordinate_2");
                Object lon2 = region.get("coordinate_3");
                Object lat2 = region.get("coordinate_4");

                if (lon1 == null || lat1 == null || lon2 == null || lat2 == null) continue;

                double minLon = Double.valueOf(lon1.toString());
                double minLat = Double.valueOf(lat1.toString());
                double maxLon =  Double.valueOf(lon2.toString());
                double maxLat =  Double.valueOf(lat2.toString());

                // The comparisons are strict, so points on an edge are excluded. With longitudes
                // 10..20 and latitudes 40..50, latitude 45 and longitude 15 match, but latitude 40
                // does not. Only the first match in file order counts.
                if (minLon < longitude && maxLon > longitude && minLat < latitude && maxLat > latitude) {
                    Object regionName = region.get("name");
                    if (regionName == null) return;
                    String name = regionName.toString();

                    Object regionIdObj = region.get("id");
                    if (regionIdObj == null) return;
                    String id = regionIdObj.toString();

                    if (listener != null) listener.onResult(name, id);
                    return;
                }
            }
        }
    }

    private Object loadRegionJson(String path){
        // Reads the whole file as text and parses it with json-simple; a read or parse error
        // returns null.
        if (cachedRegions != null) return cachedRegions;

        String jsonAsset;
        try {
            jsonAsset = FileUtils.readFileToString(new File(path));
        } catch (IOException e) {
            Log.d("BindHelper", "File read failed: " + e.toString());
            return null;
        }

        JSONParser parser = new JSONParser();

        try {
            return parser.parse(jsonAsset);
        } catch (ParseException pe){
           return null;
        }
    }

    public boolean isInsideBorders(double latitude, double longitude){

        LogUtils.debug("BindHelper", "leftBorder: " + borderLeft);
        LogUtils.debug("BindHelper", "rightBorder: " + borderRight);
        LogUtils.debug("BindHelper", "bottomBorder: " + borderBottom);
        LogUtils.debug("BindHelper", "topBorder: " + borderTop);
        LogUtils.debug("BindHelper", "longitude: " + longitude);
        LogUtils.debug("BindHelper", "latitude: " + latitude);


        // The bounds are strict. With left 5, right 15, bottom 45 and top 55, the point at
        // latitude 50, longitude 10 is inside, while longitude 15 is not. With every border at its
        // 0.0 default, no point is inside.
        if (borderLeft < longitude &&
                longitude < borderRight &&
                latitude > borderBottom &&
                latitude < borderTop){
            return true;
        } else {
            return false;
        }
    }

}
