package com.beldario.appid1900.helper;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.util.Locale;

/**
 * Device helpers: the app's data folder, network state, language and storage space.
 */
public class Helper {

    private final Context context;

    public Helper(Context context) {
        this.context = context;
    }

    /**
     * The app's data folder, with a trailing "/": the folder that the settings moved the map data
     * to, else "mobotex" on external storage.
     */
    public String getMobotexFolder() {
        String movedFolder = new MyPreferencesManager(context).loadStringPreferences("mobotex_folder");
        // An empty string means the data was never moved, since a missing preference reads as "".
        if (!movedFolder.isEmpty()) {
            return movedFolder + File.separator;
        }
        return Environment.getExternalStorageDirectory().getPath() + File.separator + "mobotex" + File.separator;
    }

    public boolean isInternetAvailable() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No connectivity service counts as offline.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * The language chosen in the settings, else the device language.
     */
    public String getPersistLang() {
        String lang = new MyPreferencesManager(context).loadStringPreferences("user_lang_pref");
        // E.g. an English device with no choice saved gives "en".
        return lang.isEmpty() ? Locale.getDefault().getLanguage() : lang;
    }

    /**
     * The size in bytes of the content database, as the server reported it.
     */
    public long getDbSize(MyPreferencesManager preferences) {
        // Gives 0 until the server has reported a size.
        return preferences.loadLongPreferences("db_file_size");
    }

    /**
     * Free bytes on external storage.
     */
    public long getFreeSpaceOnStorage() {
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        return stat.getAvailableBytes();
    }

    public boolean isHaveFreeSpaceForDb(MyPreferencesManager preferences) {
        // Equal space counts as enough. An unreported size (0) always passes.
        return getFreeSpaceOnStorage() >= getDbSize(preferences);
    }
}
