package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for Fabric: starting kits is only logged (the real SDK can't run here).
 */
public class Fabric {
    private static final String TAG = "Fabric";

    public static void with(Context context, Kit... kits) {
        for (Kit kit : kits) {
            // Only logs; kits are not started.
            Log.d(TAG, "with " + kit.getClass().getSimpleName());
        }
    }
}
