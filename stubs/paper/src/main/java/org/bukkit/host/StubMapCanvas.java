// Stand-in for the Paper API (in-memory host): a MapCanvas of 128x128 palette pixels.
package org.bukkit.host;

import java.awt.image.BufferedImage;

import org.bukkit.map.MapCanvas;
import org.bukkit.map.MapPalette;
import org.bukkit.map.MapView;

/** Palette pixels that turn back into a picture with toImage. */
public final class StubMapCanvas implements MapCanvas {
    public static final int SIZE = 128;

    private final MapView view;
    private final byte[] pixels = new byte[SIZE * SIZE];

    public StubMapCanvas(MapView view) {
        this.view = view;
    }

    private static boolean inside(int x, int y) {
        return x >= 0 && y >= 0 && x < SIZE && y < SIZE;
    }

    @Override
    public MapView getMapView() {
        return view;
    }

    @Override
    public void setPixel(int x, int y, byte color) {
        if (inside(x, y)) {
            pixels[y * SIZE + x] = color;
        }
    }

    @Override
    public byte getPixel(int x, int y) {
        return inside(x, y) ? pixels[y * SIZE + x] : -1;
    }

    /** Draws this canvas's opaque pixels over another's. */
    void paintOver(StubMapCanvas target) {
        for (int index = 0; index < pixels.length; index++) {
            if (pixels[index] != MapPalette.TRANSPARENT) {
                target.pixels[index] = pixels[index];
            }
        }
    }

    /** The pixels as a 128x128 picture; transparent pixels stay transparent. */
    public BufferedImage toImage() {
        BufferedImage image = new BufferedImage(SIZE, SIZE, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < SIZE; y++) {
            for (int x = 0; x < SIZE; x++) {
                image.setRGB(x, y, MapPalette.getColor(pixels[y * SIZE + x]).getRGB());
            }
        }
        return image;
    }
}
