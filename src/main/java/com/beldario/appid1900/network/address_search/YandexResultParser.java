/*
 * Turns a geocoder JSON response into AddressItem objects by walking
 * response.GeoObjectCollection.featureMember. For each GeoObject it takes GeocoderMetaData.text as
 * the address and Point.pos as the coordinates. pos is split at a space into longitude then
 * latitude, and items whose parsed point falls outside the map, as judged by
 * MapHelper.isPointInMap, are dropped. Null or empty input and malformed JSON give null. A valid
 * response missing response, GeoObjectCollection or featureMember gives an empty list.
 */
package com.beldario.appid1900.network.address_search;

import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.beldario.appid1900.map_module.MapHelper;
import com.beldario.appid1900.map_module.search.AddressItem;

import java.util.ArrayList;

public class YandexResultParser {
    private static final String LOG_TAG = "YandexResultParser";

    public ArrayList<AddressItem> parseYandexAddress(String json){
        if(json == null || json.equals(""))
            return null;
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
            JsonObject response = jsonRoot.getAsJsonObject("response");
            if(response != null){
                JsonObject GeoObjectCollection = response.getAsJsonObject("GeoObjectCollection");
                if(GeoObjectCollection != null){
                    JsonArray featureMember = GeoObjectCollection.getAsJsonArray("featureMember");
                    if(featureMember != null){
                        result = new ArrayList<>();
                        for(int i = 0; i < featureMember.size(); i++){
                            JsonObject featureMemberItem = featureMember.get(i).getAsJsonObject();
                            if(featureMemberItem != null){
                                JsonObject GeoObject = featureMemberItem.get("GeoObject").getAsJsonObject();
                                if(GeoObject != null){
                                    AddressItem addressItem = new AddressItem();
                                    JsonObject metaDataProperty = GeoObject.get("metaDataProperty").getAsJsonObject();
                                    if(metaDataProperty != null){
                                        JsonObject GeocoderMetaData = metaDataProperty.get("GeocoderMetaData").getAsJsonObject();
                                        if(GeocoderMetaData != null){
                                            String text = GeocoderMetaData.get("text").getAsString();
                                            addressItem.setAddress(text);
                                        }
                                    }

                                    // A GeoObject without a Point keeps its address but gets no
                                    // coordinates, and it is still added to the result below.
                                    JsonObject point = GeoObject.getAsJsonObject("Point");
                                    if( point != null){
                                        String pos = point.get("pos").getAsString();
                                        if(pos != null){
                                            // pos holds two numbers separated by a space, with
                                            // longitude first. Characters before the first space
                                            // go to lonString and everything after it goes to
                                            // latString; any further spaces are dropped. For
                                            // example, "37.6 55.7" gives lonString "37.6" and
                                            // latString "55.7".
                                            String latString = "", lonString = "";
                                            boolean isLatString = false;
                                            for(int k = 0; k < pos.length(); k++){
                                                char simbol = pos.charAt(k);
                                                if(simbol == ' ')
                                                    isLatString = true;
                                                else
                                                if(!isLatString) {
                                                    lonString += simbol;
                                                } else {
                                                    latString += simbol;
                                                }
                                            }
                                            Log.d(LOG_TAG, "longitudeString= " + lonString);
                                            Log.d(LOG_TAG, "latitudeString= " + latString);

                                            // A part that fails to parse leaves its coordinate at
                                            // 0. That point then goes through the same map check
                                            // as any other, so a parse failure does not by itself
                                            // drop or keep the item.
                                            double latitude = 0;
                                            try {
                                                latitude = Double.parseDouble(latString);
                                            } catch (NumberFormatException e) { }

                                            double longitude = 0;
                                            try {
                                                longitude = Double.parseDouble(lonString);
                                            } catch (NumberFormatException e) {
                                            }
                                            // The check takes latitude first, which is the reverse
                                            // of the order the two values appear in pos.
                                            if(MapHelper.isPointInMap(latitude, longitude)){
                                                addressItem.setLatitude(latitude);
                                                addressItem.setLongitude(longitude);

                                            } else {
                                                // continue skips the add below, so a feature whose
                                                // point lies outside the map is left out of the
                                                // result.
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
            }

        }
        return result;
    }
}
