package com.beldario.appid1900.helper;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;

public class DimenUtil {

    /**
     * The theme's action bar height, or 0 when the theme has none.
     */
    public static int getToolbarHeightPx(Context context) {
        TypedValue typedValue = new TypedValue();
        // Passing true follows references, so the attribute resolves to an actual dimension.
        if (context.getTheme().resolveAttribute(android.R.attr.actionBarSize, typedValue, true)) {
            return TypedValue.complexToDimensionPixelSize(typedValue.data, context.getResources().getDisplayMetrics());
        }
        return 0;
    }

    /**
     * Uses the system density, since no context is given.
     */
    public static int roundedDpToPx(float dp) {
        // E.g. 8 dp at density 2.0 gives 16 px.
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }
}
