package com.beldario.appid1900.theme;

import android.content.Context;
import android.support.v4.content.ContextCompat;

import com.beldario.appid1900.R;

/**
 * The background colour of the app's own screens (start, region binder); 0 keeps the default.
 */
public class BackgroundColorProvider {

    private Context context;

    public BackgroundColorProvider(Context context) {
        this.context = context;
    }

    /**
     * This is the resolved colorPrimary. Callers treat 0 (transparent) as keeping the default.
     */
    public int getBackgroundColor() {
        return ContextCompat.getColor(context, R.color.colorPrimary);
    }
}
