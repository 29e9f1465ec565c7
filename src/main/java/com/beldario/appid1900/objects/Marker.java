package com.beldario.appid1900.objects;

/**
 * A place marker on the map screen, as MarkerController adds, updates and removes it.
 */
public class Marker {
}
