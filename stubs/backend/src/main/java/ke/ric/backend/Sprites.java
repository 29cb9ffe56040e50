// Stands in for the Conjure backend's image generation: draws a 16x16 sprite from the prompt, style and controls.
package ke.ric.backend;

import com.google.gson.JsonObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Locale;
import java.util.Random;
import javax.imageio.ImageIO;

/**
 * The same prompt, profile and controls always give the same PNG; the hue and shape come from a
 * hash of them, the profile sets the colour treatment and the controls the palette size, size,
 * roughness and outline.
 */
final class Sprites {
    /** Colour words, one row per hue in HUE_VALUES. */
    private static final String[][] HUES = {{"red", "ruby", "crimson", "blood", "fire"}, {"orange", "pumpkin", "copper", "amber"},
            {"yellow", "gold", "golden", "honey", "sun"}, {"lime", "slime"}, {"green", "emerald", "moss", "mossy", "leaf", "jade"},
            {"cyan", "teal", "diamond", "ice", "frost"}, {"blue", "sapphire", "water", "ocean", "lapis"}, {"purple", "amethyst", "violet", "ender"},
            {"magenta", "pink", "rose"}};
    private static final float[] HUE_VALUES = {0f, 0.07f, 0.14f, 0.25f, 0.33f, 0.5f, 0.62f, 0.76f, 0.9f};

    private Sprites() {}

    static byte[] draw(String prompt, String profile, JsonObject controls) {
        byte[] hash;
        try { hash = MessageDigest.getInstance("SHA-256").digest((prompt + "\n" + profile + "\n" + controls).getBytes(StandardCharsets.UTF_8)); }
        catch (NoSuchAlgorithmException e) { throw new IllegalStateException(e); }
        Random random = new Random(ByteBuffer.wrap(hash).getLong());
        // The hue comes from the prompt alone (a colour word wins), so the four styles of one prompt share a colour family.
        float hue = (prompt.hashCode() & 0xffff) / 65536f;
        for (String word : prompt.toLowerCase(Locale.ROOT).split("[^a-z]+")) {
            for (int i = 0; i < HUES.length; i++) if (Arrays.asList(HUES[i]).contains(word)) hue = HUE_VALUES[i];
        }
        float saturation = 0.55f, brightness = 0.9f, drift = 0.04f;
        switch (profile) {
            case "farmers-delight" -> { hue += 0.05f; saturation = 0.7f; drift = 0.02f; }
            case "farm-and-charm" -> { saturation = 0.35f; brightness = 1f; }
            case "hybrid" -> drift = 0.25f;
            default -> { }
        }
        int colours = controls.get("palette").getAsInt();
        Color[] ramp = new Color[colours];
        for (int i = 0; i < colours; i++) {
            float t = (i + 1f) / colours;
            ramp[i] = Color.getHSBColor(hue + drift * t, saturation * (1.1f - 0.4f * t), brightness * (0.25f + 0.75f * t));
        }
        double radius = switch (controls.get("content_size").getAsString()) { case "small" -> 4.5; case "large" -> 7.5; default -> 6; };
        double roughness = "preserve".equals(controls.get("detail").getAsString()) ? 0.45 : 0.2;
        double stretch = 0.7 + random.nextDouble() * 0.6;
        boolean[][] filled = new boolean[16][16];
        int[][] shade = new int[16][16];
        for (int y = 0; y < 16; y++) {
            for (int x = 0; x < 8; x++) {
                double dx = (x - 7.5) * stretch, dy = y - 7.5;
                boolean in = Math.sqrt(dx * dx + dy * dy) < radius * (1 - roughness / 2 + roughness * random.nextDouble());
                // Lighter towards the top left, with a little noise, never the darkest (outline) colour.
                int level = (int) Math.round((colours - 1) * (1 - (x + y) / 30.0) + random.nextGaussian() * colours / 8.0);
                filled[y][x] = filled[y][15 - x] = in;
                shade[y][x] = shade[y][15 - x] = Math.max(1, Math.min(colours - 1, level));
            }
        }
        BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
        String outline = controls.get("outline").getAsString();
        boolean heavy = "heavy".equals(controls.get("outline_weight").getAsString());
        for (int y = 0; y < 16; y++) {
            for (int x = 0; x < 16; x++) {
                if (filled[y][x]) { image.setRGB(x, y, ramp[shade[y][x]].getRGB()); continue; }
                if (outline.equals("none")) continue;
                int neighbour = neighbour(filled, x, y, heavy, outline.equals("selective_local"));
                if (neighbour < 0) continue;
                int local = shade[neighbour / 16][neighbour % 16];
                image.setRGB(x, y, (outline.equals("full_uniform") ? ramp[0] : ramp[Math.max(0, local / 3)]).getRGB());
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        try { ImageIO.write(image, "png", png); } catch (IOException e) { throw new UncheckedIOException(e); }
        return png.toByteArray();
    }

    /** The filled neighbour (y * 16 + x) that puts an outline at x, y, or -1; selective outlines only the lower and right edges. */
    private static int neighbour(boolean[][] filled, int x, int y, boolean diagonals, boolean selective) {
        for (int dy = -1; dy <= 1; dy++) {
            for (int dx = -1; dx <= 1; dx++) {
                if ((dx == 0 && dy == 0) || (!diagonals && dx != 0 && dy != 0) || (selective && (dx > 0 || dy > 0))) continue;
                int nx = x + dx, ny = y + dy;
                if (nx >= 0 && ny >= 0 && nx < 16 && ny < 16 && filled[ny][nx]) return ny * 16 + nx;
            }
        }
        return -1;
    }
}
