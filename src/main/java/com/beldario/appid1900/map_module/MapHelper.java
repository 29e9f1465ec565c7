package com.beldario.appid1900.map_module;

import com.beldario.appid1900.helper.Prefs;

/**
 * Tests coordinates against the borders of the installed map (Prefs map_border_*).
 */
public class MapHelper {

    /**
     * Strict comparisons on all four sides, as RegionBindHelper.isInsideBorders; with no borders
     * saved nothing is inside.
     */
    public static boolean isPointInMap(double latitude, double longitude) {
        double borderLeft = parseBorder(Prefs.getLeftBorder());
        double borderBottom = parseBorder(Prefs.getBottomBorder());
        double borderRight = parseBorder(Prefs.getRightBorder());
        double borderTop = parseBorder(Prefs.getTopBorder());
        return borderLeft < longitude && longitude < borderRight
                && latitude > borderBottom && latitude < borderTop;
    }

    /**
     * A missing or unparsable border reads as 0.0.
     */
    private static double parseBorder(String value) {
        if (value == null || value.equals("")) {
            return 0.0;
        }
        try {
            return Double.parseDouble(value);
        } catch (NumberFormatException e) {
            return 0.0;
        }
    }
}
