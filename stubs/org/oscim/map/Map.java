package org.oscim.map;

import org.oscim.core.MapPosition;

/**
 * Stand-in for vtm (the vector map renderer): a plain map that keeps its position and layers;
 * nothing is rendered (the real renderer needs its native GL library, which can't run here).
 */
public class Map {
    private final Layers layers = new Layers();
    private final MapPosition mapPosition = new MapPosition();

    /** A layer that receives the map's input events (none are sent here). */
    public interface InputListener {
    }

    public Layers layers() {
        return layers;
    }

    /** Returns a copy of the current position. */
    public MapPosition getMapPosition() {
        MapPosition pos = new MapPosition();
        pos.copy(mapPosition);
        return pos;
    }

    public void setMapPosition(MapPosition pos) {
        // The position is kept as given, without the limits on scale and position that vtm's
        // viewport applies.
        mapPosition.copy(pos);
    }

    public void updateMap(boolean redraw) {
        // nothing to render
    }
}
