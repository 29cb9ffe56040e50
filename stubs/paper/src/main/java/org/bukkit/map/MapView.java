// Stand-in for the Paper API: org.bukkit.map.MapView.
package org.bukkit.map;

import java.util.List;

import org.bukkit.World;

/** A map with an id and the renderers that draw it. */
public interface MapView {
    int getId();

    World getWorld();

    /** A copy of the renderers, in drawing order. */
    List<MapRenderer> getRenderers();

    void addRenderer(MapRenderer renderer);

    boolean removeRenderer(MapRenderer renderer);

}
