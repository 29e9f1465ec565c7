/*
 * Shows the app's settings and stores each change right away: the language through
 * MyPreferencesManager under user_lang_pref, and miles, turn-by-turn and foot routing through
 * Prefs. attachBaseContext reads the language before onCreate and hands it to
 * MyContextWrapper.wrap. Choosing another language saves it and recreates the activity, which runs
 * attachBaseContext again. The update button hands over to DownloadMapActivity. The move button
 * copies the map folder and database to the typed folder with CopyFolderTask and saves that folder
 * as mobotex_folder when the copy ends.
 */
package com.beldario.appid1900.preferences;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.beldario.appid1900.R;
import com.beldario.appid1900.activities.DownloadMapActivity;
import com.beldario.appid1900.helper.CopyFolderTask;
import com.beldario.appid1900.helper.Helper;
import com.beldario.appid1900.helper.MyContextWrapper;
import com.beldario.appid1900.helper.MyPreferencesManager;
import com.beldario.appid1900.helper.Prefs;
import com.beldario.appid1900.helper.Settings;
import com.beldario.appid1900.tools.StartHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The settings the app reads: language (user_lang_pref, "" = device language), miles, turn-by-turn
 * and route type. It also offers the map/database update (from the new-data notification with
 * is_from_service, or from the outdated-map dialog) and moving the map data to another folder.
 */
public class SettingsActivity extends AppCompatActivity {

    private static final String TAG = "SettingsActivity";
    // The languages the content database has map names for; "" keeps the device language.
    private static final String[] LANGUAGES = {"", "en", "de", "es", "fr", "it", "ja", "ko", "pt", "ru", "zh"};

    /**
     * Created in attachBaseContext, which runs before onCreate, and used again by setupLanguage
     * and moveData.
     */
    private MyPreferencesManager preferences;

    @Override
    protected void attachBaseContext(Context base) {
        preferences = new MyPreferencesManager(base);
        String lang = preferences.loadStringPreferences("user_lang_pref");
        // An empty code leaves the base context unchanged; any other code is passed with it to
        // MyContextWrapper.wrap.
        if (!lang.isEmpty()) {
            super.attachBaseContext(MyContextWrapper.wrap(base, lang));
        } else {
            super.attachBaseContext(base);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_activity);

        setupLanguage();

        CheckBox miles = findViewById(R.id.settings_miles);
        // Each box shows the stored value before its listener is attached, so this first
        // setChecked writes nothing back, and every later toggle is saved at once.
        miles.setChecked(Prefs.isMiles());
        miles.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Prefs.setIsMiles(isChecked);
            }
        });

        CheckBox turn = findViewById(R.id.settings_turn);
        turn.setChecked(Prefs.isTurnEnabled());
        turn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Prefs.setIsTurnEnabled(isChecked);
            }
        });

        CheckBox foot = findViewById(R.id.settings_route_foot);
        foot.setChecked(Prefs.isRouteTypeFoot());
        foot.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The checked state is the route-type flag that isRouteTypeFoot reads back for
                // this box.
                Prefs.setRouteType(isChecked);
            }
        });

        // Opened from the new map/database notification the offer says so; otherwise it is the
        // plain update. DownloadMapActivity carries it out.
        TextView updateText = findViewById(R.id.settings_update_text);
        // Without the extra, the default text stays.
        if (getIntent().getBooleanExtra("is_from_service", false)) {
            updateText.setText(R.string.settings_update_available);
        }
        Button updateButton = findViewById(R.id.settings_update_btn);
        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(SettingsActivity.this, DownloadMapActivity.class));
            }
        });

        final EditText movePath = findViewById(R.id.settings_move_path);
        // This is null when external storage is not available, and the field is then left empty.
        File externalFiles = getExternalFilesDir(null);
        if (externalFiles != null) {
            movePath.setText(externalFiles.getPath());
        }
        Button moveButton = findViewById(R.id.settings_move_btn);
        moveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The path is read at click time, so edits made after onCreate count.
                moveData(movePath.getText().toString());
            }
        });
    }

    private void setupLanguage() {
        // Read once per activity instance; recreate after a change builds a new instance, so this
        // never goes stale.
        final String current = preferences.loadStringPreferences("user_lang_pref");
        List<String> names = new ArrayList<>();
        int selected = 0;
        // names is built parallel to LANGUAGES, so spinner position i stands for LANGUAGES[i]; for
        // "de" the label is the language's own name, Deutsch.
        for (int i = 0; i < LANGUAGES.length; i++) {
            if (LANGUAGES[i].isEmpty()) {
                names.add(getString(R.string.settings_language_device));
            } else {
                Locale locale = new Locale(LANGUAGES[i]);
                names.add(locale.getDisplayLanguage(locale));
            }
            // A stored code not in LANGUAGES leaves position 0 selected, and the first callback
            // then saves "" and recreates once.
            if (LANGUAGES[i].equals(current)) selected = i;
        }
        Spinner spinner = findViewById(R.id.settings_language);
        spinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, names));
        spinner.setSelection(selected);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The first call reports the stored selection itself; only a change is applied.
                if (LANGUAGES[position].equals(current)) return;
                Log.d(TAG, "language: " + LANGUAGES[position]);
                preferences.saveStringPreferences("user_lang_pref", LANGUAGES[position]);
                // recreate runs attachBaseContext again, which then reads the newly saved code.
                recreate();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Copies the map folder and the database to the chosen folder with CopyFolderTask, which the
     * app then uses as its data folder. The database stays where it is unless it is moved off
     * external storage.
     */
    private void moveData(String path) {
        String appId = new Settings().getAppId(this);
        // Used here only for the database path; its zip status messages are dropped.
        StartHelper startHelper = new StartHelper(this, appId, preferences) {
            @Override
            public void updateZipStatus(String message) {
            }
        };
        File dbPath = new File(startHelper.getObbDBPath());
        File mapSource = new File(new Helper(this).getMobotexFolder());
        // The fourth argument is the folder the database lies in now.
        new CopyFolderTask(mapSource, dbPath, new File(path), dbPath.getParentFile()) {
            @Override
            public void onEnd(boolean result) {
                // new File(path).getPath() stores the normalized form, so "maps/new/" is saved as
                // "maps/new".
                preferences.saveStringPreferences("mobotex_folder", new File(path).getPath());
                Toast.makeText(SettingsActivity.this, R.string.settings_move_done, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onCatch(Throwable thr) {
                // super.onCatch runs first, keeping the base handling, and then the failure toast
                // is shown.
                super.onCatch(thr);
                Toast.makeText(SettingsActivity.this, R.string.settings_move_failed, Toast.LENGTH_LONG).show();
            }
        }.execute();
    }
}
