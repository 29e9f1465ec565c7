/*
 * Decides whether the language and offline-map promos may appear, from the premium and paid flags
 * in Prefs, LangHelper language checks, a stored counter and a flag file on disk. The offline-map
 * check requires the language check to pass first.
 */
package com.beldario.appid1900.billing;

import android.content.Context;

import com.beldario.appid1900.helper.Helper;
import com.beldario.appid1900.helper.LangHelper;
import com.beldario.appid1900.helper.MyPreferencesManager;
import com.beldario.appid1900.helper.Prefs;
import com.beldario.appid1900.helper.Settings;

import java.io.File;
import java.util.Locale;

public class PromoChecker {

    public PromoChecker() {
    }

    /**
     * Checks in this order and returns false at the first match: premium user, device language
     * accepted by isLangDefLang, app not paid, or isLangDefLang("") true. The promo is shown only
     * when none of these match.
     */
    public boolean shouldShowLangPromo(LangHelper langHelper) {
        String lang = Locale.getDefault().getLanguage();
        boolean show;

        if (Prefs.isPremium()) {
            show = false;

        } else if (langHelper.isLangDefLang(lang)){
            show = false;

        }  else if (!Prefs.isAppPaid()) {
            show = false;

        } else if (langHelper.isLangDefLang("")){
            show = false;

        } else {
            show = true;
        }

        return show;
    }

    public boolean shouldShowOfflineMapPromo(Context context, MyPreferencesManager myPrefs,
    LangHelper langHelper) {
        boolean flag = hasAlertFlag(context);
        boolean show;

        boolean promo = shouldShowLangPromo(langHelper);

        if (promo) {
            int counter = myPrefs.loadIntPreferences("offline_map_show_calculate_counter");
            // Example: counter 4 with no alert file gives false, while counter 5, or the file
            // existing, gives true.
            if (counter >= 5 || flag) {
                show = true;
            }
            else {
                show = false;
            }
        }
        else {
            show = false;
        }

        return show;
    }

    public boolean hasAlertFlag(Context context) {
        boolean hasFlag = false;
        Settings settingsHelper = new Settings();
        String appId = settingsHelper.getAppId(context);
        // An empty app id returns false without touching the filesystem; the path joins the folder
        // and "alert_" + appId with no separator added.
        if (!appId.isEmpty()) {
            Helper helper = new Helper(context);
            String fl = helper.getMobotexFolder() + "alert_" + appId;
            File f = new File(fl);
            hasFlag = f.exists();
        }
        return hasFlag;
    }
}
