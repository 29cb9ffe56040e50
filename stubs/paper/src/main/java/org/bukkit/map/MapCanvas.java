// Stand-in for the Paper API: org.bukkit.map.MapCanvas.
package org.bukkit.map;

/** The 128x128 palette pixels one renderer draws on one map. */
public interface MapCanvas {
    MapView getMapView();

    /** Sets a pixel to a palette index; coordinates outside 0-127 are ignored. */
    void setPixel(int x, int y, byte color);

    /** The palette index of a pixel; -1 outside the canvas. */
    byte getPixel(int x, int y);

}
