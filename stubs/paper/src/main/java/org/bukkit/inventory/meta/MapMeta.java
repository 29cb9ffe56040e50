// Stand-in for the Paper API: org.bukkit.inventory.meta.MapMeta.
package org.bukkit.inventory.meta;

import org.bukkit.map.MapView;

/** Meta of a filled map: the map view it shows. */
public interface MapMeta extends ItemMeta {
    boolean hasMapView();

    MapView getMapView();

    void setMapView(MapView map);

    @Override
    MapMeta clone();
}
