package com.beldario.appid1900.helper;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

/**
 * Gives an activity its resources in the language chosen in the settings.
 */
public class MyContextWrapper {

    /**
     * Returns a context whose configuration uses the given language, e.g. "ru".
     */
    public static Context wrap(Context context, String lang) {
        // This works on a copy, so the configuration of the given context is left unchanged.
        Configuration config = new Configuration(context.getResources().getConfiguration());
        config.setLocale(new Locale(lang));
        // The given context keeps its locale; only the returned one uses lang.
        return context.createConfigurationContext(config);
    }
}
