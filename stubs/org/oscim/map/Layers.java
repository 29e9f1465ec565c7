package org.oscim.map;

import org.oscim.layers.Layer;

import java.util.ArrayList;

/**
 * Stand-in for vtm (the vector map renderer): the list of a map's layers (the real renderer can't
 * run here).
 */
public class Layers extends ArrayList<Layer> {
}
