package com.beldario.appid1900.helper;

import android.content.Context;

/**
 * Tells whether a language is one of the app's default languages.
 */
public class LangHelper {

    private static final String[] DEFAULT_LANGS = {"en", "ru"};

    private Context context;

    public LangHelper(Context context) {
        this.context = context;
    }

    /**
     * An empty lang stands for the language the user works in (the one chosen in the settings,
     * else the device language).
     */
    public boolean isLangDefLang(String lang) {
        // lang must be non-null, since isEmpty is called on it.
        if (lang.isEmpty()) {
            lang = new Helper(context).getPersistLang();
        }
        for (String defLang : DEFAULT_LANGS) {
            // The match is exact: "EN" or "en-US" does not count as default.
            if (defLang.equals(lang)) {
                return true;
            }
        }
        return false;
    }
}
