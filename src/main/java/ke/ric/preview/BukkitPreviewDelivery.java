/*
 * Delivers preview assets to players on a Bukkit server as filled maps. isOnline and
 * alreadyDelivered look the player up by id; alreadyDelivered also scans the inventory for an item
 * whose stored asset id matches. tryGive builds a map item with a preview renderer, display name,
 * lore and attached preview data, then adds it to the inventory. Every public method first checks
 * that it runs on the server's primary thread and throws IllegalStateException otherwise.
 */
package ke.ric.preview;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import ke.ric.map.PreviewMapData;
import ke.ric.map.PreviewMapRenderer;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.MapMeta;
import org.bukkit.map.MapView;

public final class BukkitPreviewDelivery implements PreviewDelivery {
    @Override
    public boolean isOnline(UUID playerId) {
        requirePrimaryThread();
        Player player = Bukkit.getPlayer(playerId);
        return player != null && player.isOnline();
    }

    @Override
    public boolean alreadyDelivered(UUID playerId, PreviewAsset asset) {
        requirePrimaryThread();
        Player player = Bukkit.getPlayer(playerId);
        if (player == null) {
            return false;
        }
        // Scans every slot that getContents returns, skipping empty ones, and matches on the asset
        // id that createMap stored through PreviewMapData.
        return Arrays.stream(player.getInventory().getContents())
                .filter(Objects::nonNull)
                .anyMatch(item -> asset.assetId().equals(PreviewMapData.getAssetId(item)));
    }

    @Override
    public boolean tryGive(UUID playerId, PreviewBundle bundle, PreviewAsset asset) {
        requirePrimaryThread();
        Player player = Bukkit.getPlayer(playerId);
        // Checking for a free slot before createMap avoids making a new map view that would never
        // be handed out.
        if (player == null || !player.isOnline() || !hasStorageSpace(player)) {
            return false;
        }

        ItemStack item = createMap(player, bundle, asset);
        // addItem returns the items it could not place, so an empty result means the map fit; only
        // then is true returned.
        return player.getInventory().addItem(item).isEmpty();
    }

    /**
     * Looks only at storage slots, and counts a slot as free when it is null or holds an air item.
     */
    private boolean hasStorageSpace(Player player) {
        return Arrays.stream(player.getInventory().getStorageContents())
                .anyMatch(item -> item == null || item.getType().isAir());
    }

    private ItemStack createMap(Player player, PreviewBundle bundle, PreviewAsset asset) {
        MapView view = Bukkit.createMap(player.getWorld());
        // Drops the renderers the new view starts with, so that only the preview renderer draws on
        // it.
        view.getRenderers().forEach(view::removeRenderer);
        view.addRenderer(new PreviewMapRenderer(asset.signedUrl().toString(), -1, 16));

        ItemStack item = new ItemStack(Material.FILLED_MAP);
        MapMeta meta = (MapMeta) item.getItemMeta();
        meta.setMapView(view);
        meta.displayName(Component.text("\u2728 " + asset.displayName() + " preview", NamedTextColor.LIGHT_PURPLE)
                .decoration(TextDecoration.ITALIC, false));
        // Prompts longer than 40 characters are cut to 37 plus an ellipsis, so a 50-character
        // prompt shows as exactly 40 characters. The full prompt still goes into the stored data
        // below.
        String prompt = bundle.prompt().length() > 40
                ? bundle.prompt().substring(0, 37) + "..." : bundle.prompt();
        ArrayList<Component> lore = new ArrayList<>(List.of(
                Component.text(asset.displayName() + " \u2022 16x16", NamedTextColor.DARK_GRAY)
                        .decoration(TextDecoration.ITALIC, false),
                Component.text("Prompt: ", NamedTextColor.GOLD).append(
                        Component.text(prompt, NamedTextColor.WHITE))));
        if (bundle.capabilityWarning() != null) {
            lore.add(Component.text("Warning: " + bundle.capabilityWarning(), NamedTextColor.YELLOW)
                    .decoration(TextDecoration.ITALIC, false));
        }
        meta.lore(lore);
        item.setItemMeta(meta);

        PreviewMapData.setAssetPreviewData(item, bundle.generationId(), asset.assetId(), asset.profile(),
                asset.signedUrl().toString(), asset.urlExpiresAt().toEpochMilli(), bundle.prompt(),
                playerId(player), bundle.capabilitySpec(), bundle.capabilityWarning());
        return item;
    }

    private String playerId(Player player) {
        return player.getUniqueId().toString();
    }

    private void requirePrimaryThread() {
        if (!Bukkit.isPrimaryThread()) {
            throw new IllegalStateException("preview inventory access must run on the server thread");
        }
    }
}
