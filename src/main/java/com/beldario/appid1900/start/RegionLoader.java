package com.beldario.appid1900.start;

import android.content.Context;
import android.util.Log;

import com.beldario.appid1900.helper.FlurryUtil;
import com.beldario.appid1900.helper.MyPreferencesManager;
import com.beldario.appid1900.helper.Settings;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Loads a region's data from the server's main menu answer ({@link Settings#getCenterMenuUrl},
 * action getMainMenuV2) and keeps it in the preferences. The answer is a JSON object; each field
 * is optional and may be a string or a number:
 * <ul>
 * <li>map_build_date: build date of the offline map, to map_build_date_v3_server_&lt;id&gt;</li>
 * <li>db_build_date: build date of the database, to db_build_date_server_&lt;id&gt;</li>
 * <li>db_hash: hash of the database main.sqlite, to sqlite_hash_server_&lt;id&gt;; the install
 * stores it as sqlite_hash_&lt;id&gt;</li>
 * <li>map_file_size: size in bytes of the map, to offline_map_file_size_v3</li>
 * <li>db_file_size: size in bytes of the database, to db_file_size</li>
 * <li>border_left, border_bottom, border_right, border_top: the map's borders in degrees
 * (longitude left/right, latitude bottom/top), to map_border_left/bottom/right/top</li>
 * <li>latitude_center, longitude_center: the map's centre in degrees, which a route point outside
 * the map becomes</li>
 * <li>admob_number, admob_number_banner, admob_number_native_offline: ad unit ids of the
 * interstitial, the banner and the catalog's native ads</li>
 * </ul>
 */
public class RegionLoader {

    private static final String TAG = "RegionLoader";

    private MyPreferencesManager preferences;
    private String appId;

    /**
     * The context is not kept: the server address only needs the region id.
     */
    public RegionLoader(Context context, MyPreferencesManager preferences, String appId) {
        this.preferences = preferences;
        this.appId = appId;
    }

    /**
     * Asks the server; the parsed answer, or null on a network, HTTP or parse error. The request
     * runs on the caller's thread.
     */
    public Object loadRegion() {
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder().url(Settings.getCenterMenuUrl(appId)).build();
        try {
            Response response = client.newCall(request).execute();
            // Reading the body also closes it, so the error path releases the response too.
            String responseText = response.body().string();
            if (!response.isSuccessful()) {
                Log.d(TAG, "loadRegion: HTTP " + response.code());
                return null;
            }
            // The parsed value can be any JSON type. Callers cast it to JSONObject.
            return new JSONParser().parse(responseText);
        } catch (IOException e) {
            FlurryUtil.onError(TAG, "loadRegion IOException", e);
        } catch (ParseException e) {
            FlurryUtil.onError(TAG, "loadRegion ParseException", e);
        }
        return null;
    }

    /**
     * Stores what describes the region's map: its borders, centre, sizes and ad units.
     */
    public void applyRegion(JSONObject region) {
        // Only fields present in the answer overwrite. Absent ones keep their earlier stored
        // value.
        saveString(region, "border_left", "map_border_left");
        saveString(region, "border_bottom", "map_border_bottom");
        saveString(region, "border_right", "map_border_right");
        saveString(region, "border_top", "map_border_top");
        saveString(region, "latitude_center", "latitude_center");
        saveString(region, "longitude_center", "longitude_center");
        saveString(region, "map_file_size", "offline_map_file_size_v3");
        Object dbSize = region.get("db_file_size");
        // The value goes through Double, so 1048576, 1048576.0 and "1048576" all give 1048576. A
        // fraction is cut off: 1048576.7 gives 1048576. A non-numeric text throws
        // NumberFormatException.
        if (dbSize != null) {
            preferences.saveLongPreferences("db_file_size", Double.valueOf(dbSize.toString()).longValue());
        }
        saveString(region, "admob_number", "admob_number");
        saveString(region, "admob_number_banner", "admob_number_banner");
        saveString(region, "admob_number_native_offline", "admob_number_native_offline");
    }

    /**
     * Stores the region and the server's build dates and database hash, which the update check
     * and the install compare with the device's.
     */
    public void parseServerResponse(JSONObject response) {
        // The region's fields are stored first, then the build dates and the hash that the update
        // check compares.
        applyRegion(response);
        saveString(response, "map_build_date", "map_build_date_v3_server_" + appId);
        saveString(response, "db_build_date", "db_build_date_server_" + appId);
        saveString(response, "db_hash", "sqlite_hash_server_" + appId);
    }

    /**
     * Numbers are stored as their JSON text, e.g. 13.4 as "13.4".
     */
    private void saveString(JSONObject json, String field, String key) {
        Object value = json.get(field);
        if (value != null) {
            preferences.saveStringPreferences(key, value.toString());
        }
    }
}
