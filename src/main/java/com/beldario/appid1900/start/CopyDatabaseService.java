/*
 * Reads the new and old database hashes from the intent and closes the user database. It then
 * either copies the downloaded database into place or, if the download is missing or unreadable,
 * reports why to analytics and goes straight to the search screen. After a copy attempt it deletes
 * every .sqlite file in Downloads. Only on success does it store the new hash and the server's
 * build date. Then it carries the user's favorites over to the marker table, sets the map type
 * preference and opens the search screen. The fields pass the hashes and the database name from
 * onHandleIntent to the helpers.
 */
package com.beldario.appid1900.start;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;
import android.util.SparseArray;

import com.beldario.appid1900.activities.SearchGlActivity;
import com.beldario.appid1900.database.MarkersTable;
import com.beldario.appid1900.database.UserTable;
import com.beldario.appid1900.tools.StartHelper;
import com.beldario.appid1900.helper.FirebaseUtil;
import com.beldario.appid1900.helper.FlurryUtil;
import com.beldario.appid1900.helper.MyPreferencesManager;
import com.beldario.appid1900.helper.Settings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Сервис, который копирует скачанную БД "main.sqlite" из папки Downloads по пути,
 * который возвращает getObbDBPath(), и затем открывает SearchGlActivity.
 */
public class CopyDatabaseService extends IntentService {

    final String tag = "CopyDatabaseService";

    /**
     * Hash of the downloaded database; saved as the current hash only after a successful copy.
     */
    String newHash = "";
    /**
     * An empty value is reported as a new user in analytics and in the launch extras. It is null
     * when the intent lacks the extra, and openSearchActivity treats that as an existing user.
     */
    private String oldHash = "";
    String initialDbName = "";
    /**
     * Name that MarkersTable opens; read again after a successful copy.
     */
    String dbName = "";

    public CopyDatabaseService() {
        super("CopyDatabaseService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d(tag, "onStartCommand");
        if (intent != null) {
            // Without an intent both hashes stay empty strings, so the run counts as a new user
            // and no hash is saved.
            newHash = intent.getStringExtra("newHash");
            oldHash = intent.getStringExtra("oldHash");
        }

        MyPreferencesManager preferencesManager = new MyPreferencesManager(this);
        FirebaseUtil firebaseUtil = new FirebaseUtil();
        String appId = new Settings().getAppId(this);
        initialDbName = new Settings().getDbFileNameIfDbNotExisting(this);
        dbName = new Settings().getDbFileName(this, tag);

        File from = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/" + "main.sqlite");

        UserTable userTable = new UserTable(this);
        userTable.closeDatabase();

        // The anonymous subclass supplies an empty updateZipStatus, so status messages are
        // dropped; the helper is used here only for the target database path.
        StartHelper startHelper = new StartHelper(this, appId, preferencesManager) {
            @Override
            public void updateZipStatus(final String msg) {
            }
        };
        String obbDbPath = startHelper.getObbDBPath();

        File dbPathFile = new File(obbDbPath);
        Log.d(tag, "to = " + dbPathFile.getAbsolutePath());

        Log.d(tag, "from.getAbsolutePath() = " + from.getAbsolutePath());
        Log.d(tag, "from.exists() = " + from.exists());
        Log.d(tag, "from.canRead() = " + from.canRead());
        boolean success;
        // On this branch nothing is copied or deleted and no preference changes. The service only
        // reports the reason and opens the search screen with whatever database is already in
        // place.
        if (!from.exists() || !from.canRead()) {
            Log.d(tag, "Копирование скачанной БД невозможно");
            // The external storage path is sent with the failure event to show where the lookup
            // happened.
            logFlurryEvent("start", "db updater", "service copy impossible = " + Environment.getExternalStorageDirectory().getPath());
            if (!from.exists()) {
                logFlurryEvent("start", "db updater", "service copy impossible - from isn't exist!");
            } else if (!from.canRead()) {
                logFlurryEvent("start", "db updater", "service copy impossible - from can't read!");
            } else if (!dbPathFile.canWrite()) {
                logFlurryEvent("start", "db updater", "service copy impossible - dbPathFile can't write!");
            }

            // Checks whether the database already in place has the markers table; the analytics
            // value tells the cases apart, but each one ends on the search screen.
            MarkersTable markersTable = new MarkersTable(this, dbName);
            if (markersTable.isTableExists()) {
                logFlurryEvent("start", "db updater", "service copy impossible, table exist");
                openSearchActivity();
            } else {
                if (markersTable.isTableExists()) {
                    logFlurryEvent("start", "db updater", "service copy impossible, copied");
                    markersTable.closeDatabase();
                    openSearchActivity();
                    return;
                } else {
                    logFlurryEvent("start", "db updater", "service copy impossible, table isn't exist");
                    openSearchActivity();
                }
            }
            // Closes the markers database before leaving, because it was opened only for the table
            // check.
            markersTable.closeDatabase();
            return;
        } else {
            // Пытаемся скопировать скачанный файл
            success = copyFile(from, dbPathFile);
            if (success) {
                // Only an empty oldHash, meaning no earlier database, sends the copy-success
                // event.
                if (oldHash != null && oldHash.isEmpty()) {
                    firebaseUtil.logEvent("new_user_db_copy_success", new Bundle());
                }

                Log.d(tag, "Копирование выполнено");
                // dbName is read again now that the copied file exists, and updateFavoriteMarkers
                // opens the database by this name.
                dbName = new Settings().getDbFileName(this, tag);
            } else {
                Log.d(tag, "Ошибка копирования");
                logFlurryEvent("start", "db updater", "service copy file error");
            }
        }

        // Удаляем все файлы с расширением "sqlite" в папке "downloads"
        File[] listFiles = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).listFiles();
        // Runs after both a successful and a failed copy, so the downloaded file is gone either
        // way. listFiles returns null when the folder cannot be listed.
        if (listFiles != null && listFiles.length > 0) {
            for (File file : listFiles) {
                if (file.getName().endsWith(".sqlite")) {
                    file.delete();
                }
            }
        }
        Log.d(tag, "Выполнили удаление старых файлов");

        Log.d(tag, "newHash: " + newHash);
        // Only a copied database is the new version; after a failed copy the update stays due.
        if (success && newHash != null && !newHash.equals("")) {
            // Keys are per app id; for app id 1900 the hash goes under sqlite_hash_1900. Setting
            // is_db_need_update to 0 clears the pending update.
            preferencesManager.saveStringPreferences("sqlite_hash_" + appId, newHash);
            preferencesManager.saveIntPreferences("is_db_need_update", 0);
        }

        String date = preferencesManager.loadStringPreferences("db_build_date_server_" + appId);
        // The server's build date is copied to the device key only after a successful copy, so the
        // two keys match while the local database is current.
        if (success && !date.isEmpty()) {
            preferencesManager.saveStringPreferences("db_build_date_device_" + appId, date);
        }

        // Runs whether or not the copy succeeded, so favorites are re-applied to whatever database
        // dbName names.
        updateFavoriteMarkers();

        // Every path that reaches this line sets the map type preference to 2, copy success or
        // not.
        preferencesManager.saveIntPreferences("map_setting_type_user", 2);

        Log.d(tag, "Запустили MainActivity");
        openSearchActivity();
    }

    /**
     * Copies favorite flags from the user database into the markers table. Each server_id with
     * favorite=1 in UserTable gets favorite=1 in MarkersTable, but only if a marker with that
     * server_id exists. The user database is closed before the markers database is opened. Reading
     * with get(i) relies on the select result being keyed 0 to size-1.
     */
    private void updateFavoriteMarkers() {
        // Заполняем таблицу избранных пинов
        UserTable userTable = new UserTable(this);
        SparseArray<HashMap<String, String>> sparseArray = userTable.select(new String[]{"server_id"},
                "favorite=?", new String[]{"1"});
        userTable.closeDatabase();

        MarkersTable markersTable = new MarkersTable(CopyDatabaseService.this, dbName);
        for (int i = 0; i < sparseArray.size(); i++) {
            String server_id = sparseArray.get(i).get("server_id");
            // Нужно записать в markersTable это поле если в ней такая метка существует
            SparseArray<HashMap<String, String>> markersSelect = markersTable.select(new String[]{"id"},
                        "server_id=?", new String[]{server_id});
            // An id missing from the new database is skipped, so no row is created for it.
            if (markersSelect.size() > 0) {
                Log.d(tag, "Обновили точку " + server_id);
                ContentValues values = new ContentValues();
                values.put("favorite", "1");
                markersTable.update(values, "server_id=?", new String[]{server_id});
            }
        }

        markersTable.closeDatabase();
    }

    /**
     * Both branches of onHandleIntent end here, and the extras tell the search screen whether the
     * user is new and that the map data is offline.
     */
    private void openSearchActivity() {
        Intent intent_main = new Intent(this, SearchGlActivity.class);
        if (oldHash != null && oldHash.isEmpty()) {
            intent_main.putExtra("is_new_from_start", true);
        } else {
            intent_main.putExtra("is_old_from_start", true);
        }
        // Указываем, что данные из загруженной бд
        intent_main.putExtra("map_trigger", "offline_map");

        // NEW_TASK is needed to start an activity from a service context; CLEAR_TASK removes the
        // activities already in the task, so the search screen becomes the only one.
        intent_main.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent_main);
    }

    /**
     * Creates the parent directories, then copies through a 1 KB buffer, overwriting the target.
     * Any IOException is logged and turns into false. The try-with-resources closes both streams
     * even when a read or write fails.
     */
    private boolean copyFile(File from, File to) {
        try {
            // Создание родительских папок
            to.getParentFile().mkdirs();
            // Копирование файла
            try (InputStream in = new FileInputStream(from);
                 OutputStream out = new FileOutputStream(to)) {

                byte[] buffer = new byte[1024];
                int read;
                // read returns -1 at end of file, which ends the loop; each pass writes only the
                // bytes actually read.
                while ((read = in.read(buffer)) > 0) {
                    out.write(buffer, 0, read);
                }
                out.flush();
            }

            return true;
        } catch (IOException e) {
            Log.e(tag, e.getMessage());
            return false;
        }
    }

    /**
     * Sends one analytics event with a single key and value; a null or empty value is replaced by
     * "load".
     */
    public void logFlurryEvent(String event, String key, String value) {
        if (value == null || value.isEmpty()) {
            value = "load";
        }
        Map<String, String> dataEvent = new HashMap<>();
        dataEvent.put(key, value);
        FlurryUtil.logEvent(event, dataEvent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound, so binding returns no interface.
        return null;
    }
}
