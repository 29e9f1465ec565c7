package org.oscim.layers;

import org.oscim.map.Map;

/**
 * Stand-in for vtm (the vector map renderer): a layer of a map (the real renderer can't run here).
 */
public abstract class Layer {
    /**
     * The map is ignored here, while vtm's Layer keeps it for the layer.
     */
    public Layer(Map map) {
    }
}
