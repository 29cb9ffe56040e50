// Stand-in for the Paper API (in-memory host): MapMeta of filled maps.
package org.bukkit.host;

import java.util.Objects;

import org.bukkit.inventory.meta.MapMeta;
import org.bukkit.map.MapView;

/** Points a filled map at its map view. */
public class StubMapMeta extends StubItemMeta implements MapMeta {
    /**
     * The view object itself is kept here, whereas Bukkit's map meta stores only the map id and
     * looks the view up from it.
     */
    private MapView view;

    @Override
    public boolean isEmpty() {
        return super.isEmpty() && view == null;
    }

    @Override
    public boolean hasMapView() {
        return view != null;
    }

    @Override
    public MapView getMapView() {
        return view;
    }

    @Override
    public void setMapView(MapView map) {
        this.view = map;
    }

    @Override
    protected StubItemMeta newInstance() {
        return new StubMapMeta();
    }

    @Override
    public StubMapMeta clone() {
        StubMapMeta copy = (StubMapMeta) super.clone();
        copy.view = view;
        return copy;
    }

    @Override
    public boolean equals(Object other) {
        return super.equals(other) && other instanceof StubMapMeta that && Objects.equals(view, that.view);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), view);
    }
}
