package ke.ric.preview;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.List;
import java.util.Map;

import ke.ric.ConjureHarness;
import ke.ric.map.PreviewMapData;

import org.bukkit.host.StubMapView;
import org.bukkit.host.StubPlayer;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.MapMeta;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PreviewDeliveryTest extends ConjureHarness {

    @Test
    void previewsFinishedWhileOfflineArriveOnJoinWithFreshUrlsAndRenderTheirAssets() throws Exception {
        start(5, Map.of());
        pair();
        StubPlayer alex = join("alex", false);
        server.command(alex, "cj gen a ruby sword");
        server.quit("alex");
        Path queue = folder.resolve("plugins/Conjure/preview-deliveries.json");
        await(() -> queue.toFile().length() > 10);
        // The signed URLs have expired by the time the player comes back.
        Files.writeString(queue, Files.readString(queue).replaceAll(
                "\"expires_at\":\"[^\"]+\"", "\"expires_at\":\"" + Instant.EPOCH + "\""));

        server.join("alex");
        await(() -> previewMaps(alex).size() == 4);
        List<ItemStack> maps = previewMaps(alex);
        assertEquals(4, maps.size());
        assertEquals(4, maps.stream().map(PreviewMapData::getAssetId).distinct().count());
        assertTrue(maps.stream().allMatch(map -> PreviewMapData.getUrlExpiresAt(map) > System.currentTimeMillis()));

        StubMapView view = (StubMapView) ((MapMeta) maps.getFirst().getItemMeta()).getMapView();
        BufferedImage asset = rendered(view, alex);
        assertNotEquals(asset.getRGB(0, 0), asset.getRGB(64, 64), "the sprite is drawn over its background");

        // A preview whose image cannot be downloaded shows the error image instead.
        backend.stop();
        BufferedImage error = rendered((StubMapView) ((MapMeta) maps.get(1).getItemMeta()).getMapView(), alex);
        assertEquals(error.getRGB(2, 2), error.getRGB(125, 2));
        assertNotEquals(asset.getRGB(2, 2), error.getRGB(2, 2));
    }

    private BufferedImage rendered(StubMapView view, StubPlayer player) {
        BufferedImage[] image = new BufferedImage[1];
        await(() -> {
            image[0] = view.render(player);
            return image[0].getRGB(64, 64) != 0;
        });
        return image[0];
    }
}
