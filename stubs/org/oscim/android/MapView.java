package org.oscim.android;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import org.oscim.map.Map;

/**
 * Stand-in for vtm (the vector map renderer): a plain view holding a Map; it shows only a plain
 * land colour (the real GL map view can't run here).
 */
public class MapView extends View {
    private final Map map = new Map();

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(0xFFF2EFE9);
    }

    public Map map() {
        return map;
    }
}
