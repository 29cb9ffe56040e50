// Stand-in for the Paper API (in-memory host): a MapCanvas of 128x128 palette pixels.
package org.bukkit.host;

import java.awt.Color;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.util.Arrays;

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

    @Override
    public void setPixelColor(int x, int y, Color color) {
        setPixel(x, y, color == null ? MapPalette.TRANSPARENT : MapPalette.matchColor(color));
    }

    @Override
    public Color getPixelColor(int x, int y) {
        return inside(x, y) ? MapPalette.getColor(getPixel(x, y)) : null;
    }

    @Override
    public void drawImage(int x, int y, Image image) {
        BufferedImage source = new BufferedImage(image.getWidth(null), image.getHeight(null),
                BufferedImage.TYPE_INT_ARGB);
        source.createGraphics().drawImage(image, 0, 0, null);
        for (int dy = 0; dy < source.getHeight(); dy++) {
            for (int dx = 0; dx < source.getWidth(); dx++) {
                setPixelColor(x + dx, y + dy, new Color(source.getRGB(dx, dy), true));
            }
        }
    }

    /** Sets every pixel to transparent. */
    public void clear() {
        Arrays.fill(pixels, MapPalette.TRANSPARENT);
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
