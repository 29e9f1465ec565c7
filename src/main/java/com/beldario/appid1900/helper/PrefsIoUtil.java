/*
 * Wraps the app's default SharedPreferences in static methods, reaching them through the
 * application context from MyApplication.getAppContext, so that context must be set before any
 * call. Each int-key overload turns a string resource id into its key text via getKey and then
 * calls the String-key overload, which does the actual read or write. Writes go through a fresh
 * editor and apply(), so later reads see the new value at once while the disk write happens in the
 * background.
 */
package com.beldario.appid1900.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import com.beldario.appid1900.MyApplication;

import java.util.Collections;
import java.util.Set;

public final class PrefsIoUtil {

    /**
     * The private constructor leaves only the static methods for use.
     */
    private PrefsIoUtil() {
    }


    /**
     * The int is a string resource id, not a key; the text of that resource becomes the key.
     */
    public static String getString(int key, String defaultValue) {
        return getString(getKey(key), defaultValue);
    }

    public static void setString(int key, String value) {
        setString(getKey(key), value);
    }

    public static Set<String> getStringSet(int key, Set<String> defaultValue) {
        return getStringSet(getKey(key), defaultValue);
    }

    public static void setStringSet(int key, Set<String> value) {
        setStringSet(getKey(key), value);
    }

    public static long getLong(int key, long defaultValue) {
        return getLong(getKey(key), defaultValue);
    }

    public static void setLong(int key, long value) {
        setLong(getKey(key), value);
    }

    public static int getInt(int key, int defaultValue) {
        return getInt(getKey(key), defaultValue);
    }

    public static void setInt(int key, int value) {
        setInt(getKey(key), value);
    }

    public static boolean getBoolean(int key, boolean defaultValue) {
        return getBoolean(getKey(key), defaultValue);
    }

    public static void setBoolean(int key, boolean value) {
        setBoolean(getKey(key), value);
    }

    public static String getString(String key, String defaultValue) {
        return getPreferences().getString(key, defaultValue);
    }

    public static void setString(String key, String value) {
        edit().putString(key, value).apply();
    }

    public static Set<String> getStringSet(String key, Set<String> defaultValue) {
        Set<String> ret = getPreferences().getStringSet(key, defaultValue);
        // The stored set is wrapped read-only so callers cannot change it in place; a null default
        // together with a missing key gives null.
        return ret == null ? null : Collections.unmodifiableSet(ret);
    }

    public static void setStringSet(String key, Set<String> values) {
        edit().putStringSet(key, values).apply();
    }

    public static long getLong(String key, long defaultValue) {
        return getPreferences().getLong(key, defaultValue);
    }

    public static void setLong(String key, long value) {
        edit().putLong(key, value).apply();
    }

    public static int getInt(String key, int defaultValue) {
        return getPreferences().getInt(key, defaultValue);
    }

    public static void setInt(String key, int value) {
        edit().putInt(key, value).apply();
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        return getPreferences().getBoolean(key, defaultValue);
    }

    public static void setBoolean(String key, boolean value) {
        edit().putBoolean(key, value).apply();
    }

    public static void remove(int key) {
        remove(getKey(key));
    }

    public static void remove(String key) {
        // Removal also uses apply(), so contains returns false right after this call.
        edit().remove(key).apply();
    }

    public static boolean contains(int key) {
        return getPreferences().contains(getKey(key));
    }

    public static boolean contains(String key) {
        return getPreferences().contains(key);
    }


    /**
     * Resolves the string resource and fills in any format arguments; for example, a resource
     * "%1$s_count" with the argument "map" gives "map_count".
     */
    public static String getKey(int resId, Object... formatArgs) {
        return getResources().getString(resId, formatArgs);
    }



    private static SharedPreferences.Editor edit() {
        return getPreferences().edit();
    }

    private static SharedPreferences getPreferences() {
        // getDefaultSharedPreferences is called on every access instead of being held in a field.
        return PreferenceManager.getDefaultSharedPreferences(getContext());
    }

    private static Resources getResources() {
        return getContext().getResources();
    }

    private static Context getContext() {
        return MyApplication.getAppContext();
    }
}
