/*
 * Shows the update prompt in the user's chosen language and reports what the user does.
 * attachBaseContext wraps the context with the stored language before the layout is inflated. The
 * renew button logs to Flurry and Firebase, records the click in preferences and opens the store.
 * The open button restarts the launch flow through SplashActivity, and the close button just
 * finishes the screen.
 */
package com.beldario.appid1900.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.beldario.appid1900.R;
import com.beldario.appid1900.helper.AllInOne;
import com.beldario.appid1900.helper.FirebaseUtil;
import com.beldario.appid1900.helper.FlurryUtil;
import com.beldario.appid1900.helper.MyContextWrapper;
import com.beldario.appid1900.helper.MyPreferencesManager;
import com.beldario.appid1900.helper.Settings;

import java.util.HashMap;

public class UpdateActivity extends android.support.v7.app.AppCompatActivity {

    public static String renewClickedPrefKey = "renew_clicked_pref";

    private MyPreferencesManager preferences;

    @Override
    protected void attachBaseContext(Context newBase) {
        // The preferences object is created here because attachBaseContext runs before onCreate;
        // the renew button later reuses it. An empty language keeps the base context as it is.
        preferences = new MyPreferencesManager(newBase);
        String lang = preferences.loadStringPreferences("user_lang_pref");
        if (!lang.isEmpty()) {
            Context context = MyContextWrapper.wrap(newBase, lang);
            super.attachBaseContext(context);
        } else {
            super.attachBaseContext(newBase);
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.update);

        final FirebaseUtil fu = new FirebaseUtil();

        fu.logEvent("renew_activity", new Bundle());

        Button renewButton = (Button) this.findViewById(R.id.update_button);
        renewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The app id is used as the Flurry parameter key, and the null value becomes
                // "load".
                logFlurryEvent("renew_to_alone", new Settings().getAppId(UpdateActivity.this), null);
                fu.logEvent("renew_click", new Bundle());
                // The flag is saved before the store opens, so it is recorded even if the user
                // never returns to this screen.
                preferences.saveBooleanPreferences(renewClickedPrefKey, true);
                AllInOne.openInAppStore("notification");
            }
        });

        Button startButton = (Button) this.findViewById(R.id.update_open);
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // SplashActivity runs the full launch routing again, and this prompt is closed
                // behind it.
                startActivity(new Intent(UpdateActivity.this, SplashActivity.class));
                UpdateActivity.this.finish();
            }
        });

        Button closeButton = (Button) UpdateActivity.this.findViewById(R.id.update_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UpdateActivity.this.finish();
            }
        });
    }

    /**
     * Uses the same "load" default as SplashActivity.sendEvent, but logs on the calling thread.
     */
    private void logFlurryEvent(String event, String key, String value) {
        if (value == null || value.isEmpty()) {
            value = "load";
        }

        HashMap<String, String> params = new HashMap<>();
        params.put(key, value);
        FlurryUtil.logEvent(event, params);
    }
}
