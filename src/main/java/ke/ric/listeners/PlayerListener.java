package ke.ric.listeners;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import ke.ric.Conjure;
import ke.ric.commands.ConjureCommand;
import ke.ric.map.PreviewMapData;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.NamespacedKey;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerEditBookEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BookMeta;
import org.bukkit.persistence.PersistentDataType;

/**
 * Handles player-related events for map item interactions.
 */
public class PlayerListener implements Listener {
    
    /**
     * Every interaction handler reads the command handler through this plugin on each event, so a
     * replaced or missing executor is noticed without re-registering the listener.
     */
    private final Conjure plugin;
    
    // Players with a quick mint currently in progress.
    // Prevents multiple rapid clicks from triggering multiple generations.
    private final Set<UUID> mintingInProgress = ConcurrentHashMap.newKeySet();
    
    public PlayerListener(Conjure plugin) {
        this.plugin = plugin;
    }
    
    /**
     * Delivers queued previews when a player joins.
     */
    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        plugin.deliverQueuedPreviews(event.getPlayer().getUniqueId());
    }
    
    /**
     * Cleans up book prompt session and minting state when player quits.
     */
    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        // The handler can be absent or replaced, so the book prompt cleanup is skipped in that
        // case, while the minting lock below is still cleared.
        ConjureCommand cmd = getConjureCommand();
        if (cmd != null) {
            cmd.removeBookPromptMode(event.getPlayer().getUniqueId());
        }
        // Clean up minting state to prevent memory leak
        mintingInProgress.remove(event.getPlayer().getUniqueId());
    }
    
    /**
     * Handles sneak-left-click on a preview map to quick-mint it
     * using the settings stored on the map, without using the menu.
     */
    @EventHandler
    public void onPlayerInteract(PlayerInteractEvent event) {
        // Only handle main hand to prevent double-firing
        if (event.getHand() != EquipmentSlot.HAND) {
            return;
        }
        
        Action action = event.getAction();
        // Right clicks and physical actions return here, so only left clicks can start a mint.
        if (action != Action.LEFT_CLICK_AIR && action != Action.LEFT_CLICK_BLOCK) {
            return;
        }
        
        Player player = event.getPlayer();
        ItemStack heldItem = player.getInventory().getItemInMainHand();
        
        // Must be sneaking with left-click
        if (!player.isSneaking()) {
            return;
        }
        
        // Check if holding a Conjure preview map
        if (!PreviewMapData.isPreviewMap(heldItem)) {
            return;
        }
        
        // Check permission
        if (!player.hasPermission("conjure.keep")) {
            // This message only reaches players who are sneaking and holding a preview map, so
            // other left clicks stay silent.
            player.sendMessage(Component.text("You don't have permission to mint items!", NamedTextColor.RED));
            return;
        }
        
        // Already processing - ignore rapid clicks silently
        if (mintingInProgress.contains(player.getUniqueId())) {
            // The lock is released only by the completion callback passed to executeQuickMint, by
            // the handler-missing branch below, or by quitting. If the callback never runs, the
            // player stays locked until they rejoin.
            return;
        }
        
        // Get all preview data from the map
        String imageUrl = PreviewMapData.getImageUrl(heldItem);
        // Missing entries come back as null, -1 for quadrant, 16 for sprite size and false for
        // mock mode, so older maps still reach this point.
        String prompt = PreviewMapData.getPrompt(heldItem);
        int quadrant = PreviewMapData.getQuadrant(heldItem);
        int spriteSize = PreviewMapData.getSpriteSize(heldItem);
        String propsPrompt = PreviewMapData.getPropsPrompt(heldItem);
        boolean mockMode = PreviewMapData.isMockMode(heldItem);
        String preGeneratedComponents = PreviewMapData.getGeneratedComponents(heldItem);
        
        // Debug log the retrieved data
        plugin.getLogger().info("Quick mint request - Player: " + player.getName() + 
            ", Quadrant: " + quadrant + 
            ", SpriteSize: " + spriteSize + 
            ", Mock: " + mockMode +
            ", PreGenerated: " + (preGeneratedComponents != null) +
            ", Prompt: " + (prompt != null ? prompt.substring(0, Math.min(30, prompt.length())) : "null") +
            ", Props: " + (propsPrompt != null ? propsPrompt.substring(0, Math.min(30, propsPrompt.length())) : "null"));
        
        // This check runs before the lock is taken, so returning here needs no cleanup.
        if (imageUrl == null) {
            player.sendMessage(Component.text("This preview map is corrupted!", NamedTextColor.RED));
            return;
        }
        
        // Mark as minting in progress BEFORE starting async operations
        // This prevents race conditions with rapid clicks
        mintingInProgress.add(player.getUniqueId());
        
        // Generate item name from prompt, include quadrant number (1-4) if available
        String baseItemName = generateItemName(prompt);
        String itemName = baseItemName;
        // Only 0-3 adds a suffix. A full image (-1) keeps the base name, for example "Fire Sword"
        // at quadrant 2 becomes "fire_sword_3".
        if (quadrant >= 0 && quadrant <= 3) {
            itemName = baseItemName + "_" + (quadrant + 1);
        }
        plugin.getLogger().info("Generated item name: " + itemName + " (base: " + baseItemName + ", quadrant: " + quadrant + ")");
        
        // Get the command handler and execute quick mint
        ConjureCommand cmd = getConjureCommand();
        if (cmd == null) {
            player.sendMessage(Component.text("Command handler not found!", NamedTextColor.RED));
            // Every return after the lock is added must remove it, or the player cannot mint again
            // until they rejoin.
            mintingInProgress.remove(player.getUniqueId()); // Clear lock on failure
            return;
        }
        
        // Show friendly feedback with variant info
        int variantNum = quadrant >= 0 ? quadrant + 1 : 0;
        String variantText = variantNum > 0 ? " (variant " + variantNum + ")" : "";
        
        player.sendMessage(Component.text("⚡ ", NamedTextColor.GOLD)
            .append(Component.text("Quick minting as '", NamedTextColor.WHITE))
            .append(Component.text(itemName, NamedTextColor.AQUA))
            .append(Component.text("'" + variantText + "...", NamedTextColor.WHITE)));
        
        // Only the message depends on this branch order. All values are passed unchanged to
        // executeQuickMint.
        if (propsPrompt != null && !propsPrompt.isEmpty()) {
            if (preGeneratedComponents != null) {
                player.sendMessage(Component.text("✨ ", NamedTextColor.LIGHT_PURPLE)
                    .append(Component.text("Using pre-generated item properties!", NamedTextColor.GREEN)));
            } else if (mockMode) {
                player.sendMessage(Component.text("🔧 ", NamedTextColor.YELLOW)
                    .append(Component.text("[MOCK] ", NamedTextColor.GOLD, TextDecoration.BOLD))
                    .append(Component.text("Generating mock item properties...", NamedTextColor.GRAY)));
            } else {
                player.sendMessage(Component.text("✨ ", NamedTextColor.LIGHT_PURPLE)
                    .append(Component.text("Generating item properties...", NamedTextColor.GRAY)));
            }
        }
        
        cmd.executeQuickMint(player, imageUrl, prompt, itemName, quadrant, propsPrompt, preGeneratedComponents, mockMode,
            () -> mintingInProgress.remove(player.getUniqueId()) // Clear lock when done
        );
    }
    
    /**
     * Generates a valid item name from the original prompt.
     */
    private String generateItemName(String prompt) {
        if (prompt == null || prompt.isEmpty()) {
            // The remainder is 0-9999, so two fallback names can collide. A clock value ending in
            // 12345 gives "conjured_item_2345".
            return "conjured_item_" + System.currentTimeMillis() % 10000;
        }
        
        // The text is cut before cleaning, so the result never exceeds 32 characters. "Flaming
        // Sword of Doom!" becomes "flaming_sword_of_doom".
        String name = prompt.length() > 32 ? prompt.substring(0, 32) : prompt;
        name = name.toLowerCase()
                   .replaceAll("[^a-z0-9\\s]", "")
                   .trim()
                   .replaceAll("\\s+", "_");
        
        name = name.replaceAll("^_+|_+$", "");
        
        // A prompt with no ASCII letters or digits, such as one made only of symbols or accented
        // letters, is emptied by the filter above.
        if (name.isEmpty()) {
            return "conjured_item_" + System.currentTimeMillis() % 10000;
        }
        
        return name;
    }
    
    /**
     * Handles book edit completion for text input.
     */
    @EventHandler
    public void onBookEdit(PlayerEditBookEvent event) {
        Player player = event.getPlayer();
        BookMeta meta = event.getNewBookMeta();
        
        ConjureCommand cmd = getConjureCommand();
        // Without a command handler, every book edit goes through uncancelled.
        if (cmd == null) return;
        
        // Check if this is a Conjure prompt book
        NamespacedKey bookKey = cmd.getConjureBookKey();
        // Books without this tag are edited normally.
        if (!meta.getPersistentDataContainer().has(bookKey, PersistentDataType.BYTE)) {
            return;
        }
        
        // Cancel the actual book edit
        event.setCancelled(true);
        
        // Process the input
        cmd.completeBookEdit(player, meta, event.getSlot());
    }
    
    /**
     * Gets the ConjureCommand instance.
     */
    private ConjureCommand getConjureCommand() {
        PluginCommand cmd = plugin.getCommand("conjure");
        // This returns null when the command is unregistered or its executor is another type, and
        // every caller checks for that.
        if (cmd != null && cmd.getExecutor() instanceof ConjureCommand) {
            return (ConjureCommand) cmd.getExecutor();
        }
        return null;
    }
}
