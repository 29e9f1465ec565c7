/*
 * Reads and writes typed values in the app-wide default SharedPreferences, and every save goes
 * through apply. Serializable objects are converted with Java serialization and Base64, then
 * stored as an ordinary string value under their key.
 */
package com.beldario.appid1900.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/**
 * Instance wrapper over the default SharedPreferences, the same store PrefsIoUtil uses. A missing
 * string reads as "", a missing number as 0 and a missing flag as false.
 */
public class MyPreferencesManager {

    private final SharedPreferences preferences;

    public MyPreferencesManager(Context context) {
        // The application context is used, so a manager built from an activity does not hold on to
        // that activity.
        preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    public String loadStringPreferences(String key) {
        return preferences.getString(key, "");
    }

    public void saveStringPreferences(String key, String value) {
        // apply updates memory at once and writes to disk in the background, so a read right after
        // the save already sees the new value.
        preferences.edit().putString(key, value).apply();
    }

    public int loadIntPreferences(String key) {
        return preferences.getInt(key, 0);
    }

    public void saveIntPreferences(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    public long loadLongPreferences(String key) {
        return preferences.getLong(key, 0);
    }

    public void saveLongPreferences(String key, long value) {
        preferences.edit().putLong(key, value).apply();
    }

    public boolean loadBooleanPreferences(String key) {
        return preferences.getBoolean(key, false);
    }

    public void saveBooleanPreferences(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    /**
     * Returns a modifiable copy, or null when the key is unset.
     */
    public Set<String> loadStringSet(String key) {
        Set<String> set = preferences.getStringSet(key, null);
        // The set is copied because the set returned by getStringSet must not be modified. Callers
        // may edit the copy and pass it back to saveStringSet.
        return set == null ? null : new HashSet<>(set);
    }

    public void saveStringSet(String key, Set<String> value) {
        preferences.edit().putStringSet(key, value).apply();
    }

    /**
     * Stores the object serialized as Base64 text.
     */
    public void saveSerializable(String key, Serializable value) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(value);
            // Closing flushes the object stream, so the byte array holds the whole object before
            // it is encoded.
            out.close();
            saveStringPreferences(key, Base64.encodeToString(bytes.toByteArray(), Base64.DEFAULT));
        } catch (Exception e) {
            // Any failure, such as a field that cannot be serialized, is only logged. Nothing is
            // written, so the previous value stays.
            Log.e("MyPreferencesManager", "saveSerializable: " + e);
        }
    }

    /**
     * Returns the stored object when it is of the given class, else null.
     */
    public Object loadSerializable(String key, Class<?> type) {
        String text = loadStringPreferences(key);
        // An unset key reads as an empty string, which returns null here without decoding.
        if (text.isEmpty()) {
            return null;
        }
        try {
            ObjectInputStream in = new ObjectInputStream(
                    new ByteArrayInputStream(Base64.decode(text, Base64.DEFAULT)));
            Object value = in.readObject();
            in.close();
            // A stored object of any other class gives null instead of a value of the wrong type.
            return type.isInstance(value) ? value : null;
        } catch (Exception e) {
            // Bad Base64, a changed class or any other read error is logged and treated like an
            // unset key.
            Log.e("MyPreferencesManager", "loadSerializable: " + e);
            return null;
        }
    }
}
