/*
 * Base for map layers that also receive the map's input events.
 */
package com.beldario.appid1900.tools;

import org.oscim.layers.Layer;
import org.oscim.map.Map;

public abstract class MapInputLayer extends Layer implements Map.InputListener {
    public MapInputLayer(Map map) {
        super(map);
    }
}
