package org.oscim.layers;

import org.oscim.core.GeoPoint;
import org.oscim.map.Map;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for vtm (the vector map renderer): a path layer that keeps its points; the line is not
 * drawn, so colour and width are not kept (the real renderer can't run here).
 */
public class PathLayer extends Layer {
    private final List<GeoPoint> points = new ArrayList<>();

    public PathLayer(Map map, int lineColor, float lineWidth) {
        super(map);
    }

    public void addPoint(GeoPoint point) {
        // No redraw is scheduled here, unlike vtm's PathLayer.
        points.add(point);
    }

    public void clearPath() {
        points.clear();
    }

    public List<GeoPoint> getPoints() {
        return points;
    }
}
