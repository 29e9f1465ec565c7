/*
 * Turns a location-search JSON response into AddressItem objects. It walks
 * resourceSets[0].resources, taking each resource's name as the address and the coordinates of its
 * first geocode point as latitude and longitude. Items whose coordinates fall outside the map, as
 * judged by MapHelper.isPointInMap, are dropped. Resources with no usable coordinates are kept
 * with only an address. Null or empty input and malformed JSON give null, while valid JSON without
 * resources gives an empty list.
 */
package com.beldario.appid1900.network.address_search;

import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.beldario.appid1900.helper.LogUtils;
import com.beldario.appid1900.map_module.MapHelper;
import com.beldario.appid1900.map_module.search.AddressItem;

import java.util.ArrayList;

public final class BingResultParser {

    private static final String LOG_TAG = "BingRequestListener";

    public ArrayList<AddressItem> parseBingAddress(String json) {
        if (json == null || json.equals(""))
            return null;
        // result starts empty, so a response with no resourceSets or no resources returns an empty
        // list rather than null.
        ArrayList<AddressItem> result = new ArrayList<>();
        JsonParser p = new JsonParser();
        JsonElement root;
        try {
            root = p.parse(json);
        } catch (JsonSyntaxException e) {
            return null;
        }
        JsonObject jsonRoot = root.getAsJsonObject();
        if (jsonRoot != null) {
            Log.d(LOG_TAG, "json= " + jsonRoot);
            JsonArray resourceSets = jsonRoot.getAsJsonArray("resourceSets");
            if (resourceSets != null && resourceSets.size() > 0) {
                JsonObject resourceSet0 = resourceSets.get(0).getAsJsonObject();
                if (resourceSet0 != null) {
                    JsonArray resources = resourceSet0.getAsJsonArray("resources");
                    if(resources != null && resources.size() > 0){
                        result = new ArrayList<>();
                        for(int i = 0; i < resources.size(); i++){
                            AddressItem addressItem = new AddressItem();
                            JsonObject resourcesItem = resources.get(i).getAsJsonObject();
                            LogUtils.debug(LOG_TAG, "resourcesItem: " + resourcesItem);
                            String address = resourcesItem.get("name").getAsString();
                            addressItem.setAddress(address);
                            JsonArray geocodePoints = resourcesItem.getAsJsonArray("geocodePoints");
                            // Only the first geocode point of each resource is used; any later
                            // points are ignored.
                            if(geocodePoints != null && geocodePoints.size() != 0){
                                JsonObject geocodePoints0 = geocodePoints.get(0).getAsJsonObject();
                                JsonArray coordinates = geocodePoints0.getAsJsonArray("coordinates");
                                LogUtils.debug(LOG_TAG, "coordinates: " + coordinates);
                                // coordinates is read as [latitude, longitude]. With fewer than
                                // two entries, the map check is skipped and the item is kept
                                // without a position.
                                if(coordinates != null && coordinates.size() > 1){
                                    double latitude = coordinates.get(0).getAsDouble();
                                    double longitude = coordinates.get(1).getAsDouble();
                                    if(MapHelper.isPointInMap(latitude, longitude)) {
                                        LogUtils.debug(LOG_TAG, "Point on map");
                                        addressItem.setLatitude(latitude);
                                        addressItem.setLongitude(longitude);
                                    } else {
                                        // continue skips the add below, so a resource whose point
                                        // lies outside the map is left out of the result entirely.
                                        continue;
                                    }
                                }
                            }
                            result.add(addressItem);
                        }
                    }
                }
            }
        }
        return result;
    }

}
