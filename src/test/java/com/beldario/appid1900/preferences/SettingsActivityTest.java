/*
 * Checks two settings actions end to end. Choosing Deutsch in the language spinner saves "de", and
 * the next activity starts with a German locale. Moving the map data to a folder on external
 * storage makes that folder the app's data folder once the done toast has appeared. Both steps
 * wait by idling until a condition holds, because the result is not ready right after the action.
 */
package com.beldario.appid1900.preferences;

import android.os.Environment;
import android.widget.EditText;
import android.widget.Spinner;

import com.beldario.appid1900.R;
import com.beldario.appid1900.TestHost;
import com.beldario.appid1900.activities.UpdateActivity;
import com.beldario.appid1900.helper.Helper;
import com.beldario.appid1900.helper.MyPreferencesManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Test
    public void chosenLanguageAppliesToNextScreen() throws Exception {
        final MyPreferencesManager preferences = new MyPreferencesManager(TestHost.app());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Spinner language = settings.findViewById(R.id.settings_language);
        // Looks the entry up by its label, so the test does not depend on where German sits in the
        // spinner.
        for (int i = 0; i < language.getCount(); i++) {
            if (language.getItemAtPosition(i).equals("Deutsch")) {
                language.setSelection(i);
            }
        }
        TestHost.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return preferences.loadStringPreferences("user_lang_pref").equals("de");
            }
        });

        UpdateActivity next = Robolectric.buildActivity(UpdateActivity.class).setup().get();
        // The saved choice has to reach an activity created afterwards: the first locale of its
        // configuration must be de.
        assertEquals("de", next.getResources().getConfiguration().getLocales().get(0).getLanguage());
    }

    @Test
    public void movedMapDataIsTheAppsDataFolder() throws Exception {
        TestHost.installData();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // a folder on external storage, as the default one is on a device
        final String path = new File(Environment.getExternalStorageDirectory(), "maps").getPath();
        ((EditText) settings.findViewById(R.id.settings_move_path)).setText(path);
        // The click starts the move; the toast checked below is the only sign that it has
        // finished.
        settings.findViewById(R.id.settings_move_btn).performClick();
        TestHost.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowToast.showedToast(TestHost.app().getString(R.string.settings_move_done));
            }
        });
        // getMobotexFolder returns the chosen path with a trailing separator, for example
        // <external storage>/maps/.
        assertEquals(path + File.separator, new Helper(TestHost.app()).getMobotexFolder());
    }
}
