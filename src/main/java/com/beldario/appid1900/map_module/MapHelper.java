package com.beldario.appid1900.map_module;

import com.beldario.appid1900.MyApplication;
import com.beldario.appid1900.binder_module.RegionBindHelper;
import com.beldario.appid1900.helper.MyPreferencesManager;

/**
 * Tests coordinates against the borders of the installed map (preferences map_border_*).
 */
public class MapHelper {

    /**
     * The test of RegionBindHelper.isInsideBorders; with no borders saved nothing is inside.
     */
    public static boolean isPointInMap(double latitude, double longitude) {
        // The saved borders are read anew on every call, so a changed border applies at once.
        return new RegionBindHelper(new MyPreferencesManager(MyApplication.getAppContext()))
                .isInsideBorders(latitude, longitude);
    }
}
