// Stand-in for the Paper API: org.bukkit.map.MapPalette (a small fixed palette, not the game's).
package org.bukkit.map;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

/**
 * Map colours: index 0 is transparent, the rest a fixed set of opaque colours (a 4x4x4 colour cube
 * and a grey ramp). Each index turns back into its colour with getColor.
 */
public final class MapPalette {
    public static final byte TRANSPARENT = 0;

    private static final Color[] COLORS;

    static {
        List<Color> colors = new ArrayList<>();
        colors.add(new Color(0, 0, 0, 0));
        int[] levels = {0, 85, 170, 255};
        for (int red : levels) {
            for (int green : levels) {
                for (int blue : levels) {
                    colors.add(new Color(red, green, blue));
                }
            }
        }
        for (int grey = 16; grey < 256; grey += 16) {
            if (grey % 85 != 0) {
                colors.add(new Color(grey, grey, grey));
            }
        }
        COLORS = colors.toArray(Color[]::new);
    }

    private MapPalette() {
    }

    /** The nearest palette index; a colour with alpha below 128 is transparent. */
    public static byte matchColor(Color color) {
        if (color.getAlpha() < 128) {
            return TRANSPARENT;
        }
        return matchColor(color.getRed(), color.getGreen(), color.getBlue());
    }

    public static byte matchColor(int red, int green, int blue) {
        int best = 1;
        long bestDistance = Long.MAX_VALUE;
        for (int index = 1; index < COLORS.length; index++) {
            Color candidate = COLORS[index];
            long dr = candidate.getRed() - red;
            long dg = candidate.getGreen() - green;
            long db = candidate.getBlue() - blue;
            long distance = 3 * dr * dr + 4 * dg * dg + 2 * db * db;
            if (distance < bestDistance) {
                bestDistance = distance;
                best = index;
            }
        }
        return (byte) best;
    }

    /** The colour of a palette index. */
    public static Color getColor(byte index) {
        int unsigned = index & 0xFF;
        if (unsigned >= COLORS.length) {
            throw new IndexOutOfBoundsException("No map colour " + unsigned);
        }
        return COLORS[unsigned];
    }
}
