/*
 * Hands out one of three Bing Maps keys, picked at random on each call.
 */
package com.beldario.appid1900.helper;

import java.util.Random;

public class BingKeys {

    private final static String key1 = "YOUR_BING_MAPS_KEY_1";
    private final static String key2 = "YOUR_BING_MAPS_KEY_2";
    private final static String key3 = "YOUR_BING_MAPS_KEY_3";

    static String[] keys = {key1, key2, key3};

    // Picks one of the keys at random
    public static String getKey() {
        // Indices 0 to 2 match the three entries, so each key has equal chance.
        return keys[randInt(0, 2)];
    }

    private static int randInt(int min, int max) {
        // nextInt(max - min + 1) yields 0..max-min, and adding min shifts the range to min..max.
        return new Random().nextInt((max - min) + 1) + min;
    }

}
