package ke.ric.map;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.net.URI;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.imageio.ImageIO;

import org.bukkit.entity.Player;
import org.bukkit.map.MapCanvas;
import org.bukkit.map.MapPalette;
import org.bukkit.map.MapRenderer;
import org.bukkit.map.MapView;

/**
 * Shows one image on a 128x128 map, either the whole image or one quadrant of a 2x2 composite. The
 * first render starts a background download, and later renders draw the image once it is ready.
 * Pixels with alpha of 128 or less are drawn as a grey checkerboard.
 */
public class PreviewMapRenderer extends MapRenderer {
    
    private final String imageUrl;
    private final int quadrant;  // 0=top-left, 1=top-right, 2=bottom-left, 3=bottom-right
    private final int spriteSize;  // Target size before scaling (16 for vanilla items)
    private BufferedImage scaledImage;
    private final AtomicBoolean imageLoaded = new AtomicBoolean(false);
    private final AtomicBoolean downloadStarted = new AtomicBoolean(false);
    private boolean hasRendered = false;
    
    // Checkerboard pattern for transparent areas
    private static final Color CHECKER_LIGHT = new Color(210, 210, 210);
    private static final Color CHECKER_DARK = new Color(170, 170, 170);
    private final int checkerSize;
    private final int checkerOffset;
    
    public PreviewMapRenderer(String imageUrl) {
        this(imageUrl, -1, 16);  // -1 means full image, not quadrant; 16 is standard item sprite size
    }
    
    public PreviewMapRenderer(String imageUrl, int quadrant) {
        this(imageUrl, quadrant, 16);
    }
    
    /**
     * Create a renderer for an item preview with specified quadrant and sprite size.
     * @param imageUrl Source image URL
     * @param quadrant Which quadrant to crop from composite (0-3, or -1 for full)
     * @param spriteSize Size of source sprite before scaling to 128x128 (16 for vanilla items)
     */
    public PreviewMapRenderer(String imageUrl, int quadrant, int spriteSize) {
        super(false); // Same rendering for every player
        this.imageUrl = imageUrl;
        this.quadrant = quadrant;
        this.spriteSize = spriteSize;
        // Scale checker size and offset based on sprite size for visibility
        int scale = 128 / spriteSize;  // e.g., 8x for 16px sprites
        this.checkerSize = 2 * scale;   // Larger checkers for pixel art
        // Example: a 16px sprite gives scale 8, 16-pixel checker squares and an offset of 4.
        // Integer division rounds: a 12px sprite gives scale 10.
        this.checkerOffset = scale / 2;
    }
    
    public String getImageUrl() {
        return imageUrl;
    }
    
    public int getQuadrant() {
        return quadrant;
    }
    
    @Override
    public void render(MapView map, MapCanvas canvas, Player player) {
        // Already rendered - just keep the map active (don't clear)
        if (hasRendered && imageLoaded.get()) {
            return;
        }
        
        // Start download on first render
        if (downloadStarted.compareAndSet(false, true)) {
            downloadAndScaleImage();
        }
        
        // If image is ready, render it to canvas
        if (imageLoaded.get() && scaledImage != null) {
            for (int x = 0; x < 128; x++) {
                for (int y = 0; y < 128; y++) {
                    int rgb = scaledImage.getRGB(x, y);
                    int alpha = (rgb >> 24) & 0xFF;
                    
                    Color colorToRender;
                    // Map colours have no partial transparency, so alpha 129-255 counts as opaque
                    // and 0-128 shows the checkerboard.
                    if (alpha > 128) {
                        // Opaque pixel - use the image color directly
                        colorToRender = new Color(rgb, true);
                    } else {
                        // Transparent pixel - render checkerboard pattern
                        // The offset centers the pattern within each tile
                        int offsetX = (x + checkerOffset);
                        int offsetY = (y + checkerOffset);
                        // With offset 4 and size 16, columns 0-11 fall in the first square and the
                        // next square starts at x=12. Each checker edge therefore falls in the
                        // middle of an 8-pixel sprite block.
                        boolean isLightSquare = ((offsetX / checkerSize) + (offsetY / checkerSize)) % 2 == 0;
                        colorToRender = isLightSquare ? CHECKER_LIGHT : CHECKER_DARK;
                    }
                    
                    // Use MapPalette for proper color matching against Minecraft's palette
                    byte mapColor = MapPalette.matchColor(colorToRender);
                    canvas.setPixel(x, y, mapColor);
                }
            }
            
            hasRendered = true;
        }
    }
    
    /**
     * Runs on the common async pool. Any Exception, including a bad URI or an unreadable image,
     * produces the error image. imageLoaded is set on both paths, so render never waits forever.
     */
    private void downloadAndScaleImage() {
        CompletableFuture.runAsync(() -> {
            try {
                BufferedImage sourceImage;
                
                // Check if this is a mock image request
                if (imageUrl.startsWith("mock://")) {
                    sourceImage = generateMockSprite(quadrant);
                } else {
                    // Download real image from URL
                    BufferedImage originalImage = ImageIO.read(URI.create(imageUrl).toURL());
                    if (originalImage == null) {
                        throw new RuntimeException("Failed to read image from URL");
                    }
                    
                    sourceImage = cropToQuadrant(originalImage, quadrant);
                }
                
                // Create scaled 128x128 image
                scaledImage = new BufferedImage(128, 128, BufferedImage.TYPE_INT_ARGB);
                Graphics2D g2d = scaledImage.createGraphics();
                // Nearest neighbour turns each source pixel into a sharp block (8x8 for a 16px
                // sprite). A non-square source is stretched to fill the square.
                g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, 
                                     RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
                g2d.setRenderingHint(RenderingHints.KEY_RENDERING, 
                                     RenderingHints.VALUE_RENDER_QUALITY);
                
                // Draw scaled image
                g2d.drawImage(sourceImage, 0, 0, 128, 128, null);
                g2d.dispose();
                
                imageLoaded.set(true);
            } catch (Exception e) {
                // Create error image
                scaledImage = createErrorImage();
                imageLoaded.set(true);
            }
        });
    }
    
    /**
     * Crops one quadrant of a 2x2 composite (0-3); any other value keeps the whole image.
     */
    public static BufferedImage cropToQuadrant(BufferedImage image, int quadrant) {
        if (quadrant < 0 || quadrant > 3) {
            return image;
        }
        int halfW = image.getWidth() / 2;
        int halfH = image.getHeight() / 2;
        return image.getSubimage((quadrant % 2) * halfW, (quadrant / 2) * halfH, halfW, halfH);
    }

    /**
     * Generate a mock Minecraft-style sprite for preview testing.
     * Uses transparency plus four shades: base, light, highlight, dark.
     * 
     * @param colorIndex which color scheme to use (0-3; negatives use 0, larger values use 3)
     * @return 16x16 sprite image
     */
    public static BufferedImage generateMockSprite(int colorIndex) {
        BufferedImage img = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
        
        // Different color palettes
        Color[] palette;
        // Negatives, including -1 for a full image, clamp to case 0. Values above 3 fall through
        // to the default.
        switch (Math.max(0, colorIndex)) {
            case 0: // Red
                palette = new Color[]{
                    new Color(180, 30, 50),    // base
                    new Color(220, 60, 80),    // light
                    new Color(255, 100, 120),  // highlight
                    new Color(140, 20, 35),    // dark
                };
                break;
            case 1: // Green
                palette = new Color[]{
                    new Color(30, 150, 60),
                    new Color(60, 200, 90),
                    new Color(100, 240, 130),
                    new Color(20, 110, 40),
                };
                break;
            case 2: // Blue
                palette = new Color[]{
                    new Color(40, 80, 180),
                    new Color(70, 120, 220),
                    new Color(110, 160, 255),
                    new Color(30, 60, 140),
                };
                break;
            case 3: // Purple
            default:
                palette = new Color[]{
                    new Color(140, 50, 180),
                    new Color(180, 90, 220),
                    new Color(220, 140, 255),
                    new Color(100, 35, 140),
                };
                break;
        }
        
        // Color indices: 0=transparent, 1=base, 2=light, 3=highlight, 4=dark
        // A simple gem-like shape for easy visual verification
        int[][] pattern = {
            // Row 0: top tip
            {0,0,0,0,0,0,1,1,1,1,0,0,0,0,0,0},
            {0,0,0,0,0,1,2,2,2,2,1,0,0,0,0,0},
            {0,0,0,0,1,2,2,3,3,2,2,1,0,0,0,0},
            {0,0,0,1,2,2,3,3,3,3,2,2,1,0,0,0},
            // Row 4: wider
            {0,0,1,2,2,3,3,3,3,3,3,2,2,1,0,0},
            {0,1,2,2,3,3,3,3,3,3,3,3,2,2,1,0},
            // Row 6: widest
            {1,2,2,3,3,3,3,3,3,3,3,3,3,2,2,1},
            {1,2,3,3,3,3,3,3,3,3,3,3,3,3,2,1},
            {1,2,2,3,3,3,3,3,3,3,3,3,3,2,2,1},
            {0,1,2,2,3,3,3,3,3,3,3,3,2,2,1,0},
            // Row 10: down
            {0,0,1,2,2,2,3,3,3,3,2,2,2,1,0,0},
            {0,0,0,1,4,2,2,2,2,2,2,4,1,0,0,0},
            {0,0,0,0,1,4,4,2,2,4,4,1,0,0,0,0},
            {0,0,0,0,0,1,4,4,4,4,1,0,0,0,0,0},
            // Row 14: bottom tip
            {0,0,0,0,0,0,1,4,4,1,0,0,0,0,0,0},
            {0,0,0,0,0,0,0,1,1,0,0,0,0,0,0,0},
        };
        
        for (int y = 0; y < 16; y++) {
            for (int x = 0; x < 16; x++) {
                int p = pattern[y][x];
                if (p == 0) {
                    img.setRGB(x, y, 0x00000000); // Transparent
                } else {
                    // Pattern values 1-4 map to palette entries 0-3, and 0 means transparent.
                    Color c = palette[p - 1];
                    img.setRGB(x, y, c.getRGB());
                }
            }
        }
        
        return img;
    }
    
    private BufferedImage createErrorImage() {
        // Fully opaque, so no checkerboard shows through the error image.
        BufferedImage errorImg = new BufferedImage(128, 128, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = errorImg.createGraphics();
        g.setColor(new Color(50, 50, 50));
        g.fillRect(0, 0, 128, 128);
        g.setColor(Color.RED);
        g.setStroke(new BasicStroke(4));
        g.drawLine(20, 20, 108, 108);
        g.drawLine(108, 20, 20, 108);
        g.setColor(Color.WHITE);
        g.setFont(new Font("Arial", Font.BOLD, 14));
        g.drawString("ERROR", 40, 70);
        g.dispose();
        return errorImg;
    }
    
    public boolean isImageLoaded() {
        return imageLoaded.get();
    }
}
