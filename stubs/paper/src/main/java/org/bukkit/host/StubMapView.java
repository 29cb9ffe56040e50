// Stand-in for the Paper API (in-memory host): a MapView that keeps its renderers and their canvases.
package org.bukkit.host;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.map.MapCanvas;
import org.bukkit.map.MapPalette;
import org.bukkit.map.MapRenderer;
import org.bukkit.map.MapView;

/**
 * A map made by createMap. It starts with one default renderer that fills the map with a plain
 * parchment colour (there is no world to draw). Each renderer keeps its canvas between renders (one
 * per player when contextual); render draws them all in order, later ones over earlier ones.
 */
public final class StubMapView implements MapView {
    private static final Color BLANK = new Color(208, 192, 160);

    private final int id;
    private final World world;
    private final List<MapRenderer> renderers = new ArrayList<>();
    private final Map<MapRenderer, Map<UUID, StubMapCanvas>> canvases = new HashMap<>();
    private boolean locked;

    public StubMapView(int id, World world) {
        this.id = id;
        this.world = world;
        addRenderer(new MapRenderer() {
            @Override
            public void render(MapView map, MapCanvas canvas, Player player) {
                byte blank = MapPalette.matchColor(BLANK);
                for (int x = 0; x < StubMapCanvas.SIZE; x++) {
                    for (int y = 0; y < StubMapCanvas.SIZE; y++) {
                        canvas.setPixel(x, y, blank);
                    }
                }
            }
        });
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public World getWorld() {
        return world;
    }

    @Override
    public synchronized List<MapRenderer> getRenderers() {
        return new ArrayList<>(renderers);
    }

    @Override
    public synchronized void addRenderer(MapRenderer renderer) {
        if (!renderers.contains(renderer)) {
            renderers.add(renderer);
            canvases.put(renderer, new HashMap<>());
            renderer.initialize(this);
        }
    }

    @Override
    public synchronized boolean removeRenderer(MapRenderer renderer) {
        canvases.remove(renderer);
        return renderers.remove(renderer);
    }

    /** Runs every renderer for the player and returns the combined picture. */
    public synchronized BufferedImage render(Player player) {
        StubMapCanvas combined = new StubMapCanvas(this);
        for (MapRenderer renderer : renderers) {
            UUID owner = renderer.isContextual() && player != null ? player.getUniqueId() : null;
            StubMapCanvas canvas = canvases.get(renderer).computeIfAbsent(owner, ignored -> new StubMapCanvas(this));
            renderer.render(this, canvas, player);
            canvas.paintOver(combined);
        }
        return combined.toImage();
    }

    @Override
    public String toString() {
        return "MapView#" + id;
    }
}
