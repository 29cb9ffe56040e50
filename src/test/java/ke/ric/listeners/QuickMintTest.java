package ke.ric.listeners;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import com.comphenix.protocol.ProtocolLib;
import com.nexomc.nexo.NexoPlugin;
import dev.lone.itemsadder.ItemsAdderPlugin;
import ke.ric.ConjureHarness;
import ke.ric.map.PreviewMapData;
import ke.ric.nexo.ManualApplyGuidance;
import net.momirealms.craftengine.bukkit.CraftEnginePlugin;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.host.StubPlayer;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Sneak-left-clicking a preview map in the real plug-in, with one item plug-in stand-in. */
class QuickMintTest extends ConjureHarness {

    @Test
    void anAssetPreviewBecomesAVerifiedItemAndAFailedMintKeepsThePreview() throws Exception {
        start(5, Map.of(), NexoPlugin.class);
        pair();
        StubPlayer alex = join("alex", false);
        server.command(alex, "cj gen a golden apple --props a tasty fruit to eat");
        awaitMessage(alex, "Your previews are ready");
        // The asset generation is expected to hand four preview maps to the player.
        assertEquals(4, previewMaps(alex).size());

        // With conjure.keep denied, the click must stop at the permission message before any mint
        // starts.
        alex.setPermission("conjure.keep", false);
        sneakLeftClick(alex);
        awaitMessage(alex, "You don't have permission to mint items!");
        alex.setPermission("conjure.keep", true);

        sneakLeftClick(alex);
        // The second click arrives while the first mint is still running, so exactly one "Quick
        // minting" message may appear.
        sneakLeftClick(alex);
        awaitMessage(alex, "Minted");
        assertEquals(1, count(alex, "Quick minting"), "a second click while minting is ignored");
        List<ItemStack> minted = minted(alex);
        assertEquals(1, minted.size());
        assertEquals(Material.APPLE, minted.getFirst().getType());
        // The minted item carries a conjure:owner string in its persistent data, which marks it as
        // a verified mint.
        assertTrue(minted.getFirst().getItemMeta().getPersistentDataContainer()
                .has(new NamespacedKey("conjure", "owner"), PersistentDataType.STRING));
        // Only the clicked preview is used up, so three of the four remain.
        assertEquals(3, previewMaps(alex).size());

        // Neither the poll nor the download can reach the backend now: the preview is kept.
        backend.stop();
        // Slot 1 holds a different, still unminted preview, so this click starts a fresh mint
        // instead of reusing the first one.
        alex.getInventory().setHeldItemSlot(1);
        sneakLeftClick(alex);
        awaitMessage(alex, "Minting failed");
        assertEquals(2, count(alex, "Quick minting"));
        assertEquals(3, previewMaps(alex).size());
    }

    @Test
    void aMockPreviewIsMintedAndItsSecondMintReusesTheSameProperties() throws Exception {
        // Zero credits are enough here, because --mock generation needs only development commands
        // and no paid backend call.
        start(0, Map.of("development-commands-enabled", true), CraftEnginePlugin.class);
        StubPlayer admin = join("admin", true);
        server.command(admin, "cj gen --mock a gem --props glows");
        ItemStack two = admin.getInventory().getItemInMainHand().clone();
        // A stack of two identical maps lets the second click reuse what the first click
        // generated.
        two.setAmount(2);
        admin.getInventory().setItemInMainHand(two);

        sneakLeftClick(admin);
        awaitMessage(admin, "Minted");
        // After the first mint the map in hand still exists and now carries the generated
        // components that the second click reads.
        assertTrue(PreviewMapData.hasGeneratedComponents(admin.getInventory().getItemInMainHand()));
        sneakLeftClick(admin);
        awaitMessage(admin, "Using pre-generated item properties!");
        await(() -> count(admin, "Minted") == 2);

        assertEquals(3, previewMaps(admin).size());
        List<ItemStack> minted = minted(admin);
        // Both mints stack into one PAPER item of amount two, which shows they name the same item.
        assertEquals(1, minted.size(), "both mints name the same item");
        assertEquals(Material.PAPER, minted.getFirst().getType());
        assertEquals(2, minted.getFirst().getAmount());
    }

    @Test
    void withoutAutomaticApplyTheMintIsStagedUntilMintApply() throws Exception {
        start(0, Map.of("development-commands-enabled", true, "minting.automatic-apply", false),
                ItemsAdderPlugin.class, ProtocolLib.class);
        StubPlayer admin = join("admin", true);
        StubPlayer alex = join("alex", false);
        server.command(admin, "cj gen --mock a gem");
        alex.getInventory().setItemInMainHand(admin.getInventory().getItem(1));

        sneakLeftClick(alex);
        // A non-admin gets the guidance for message(false) and an admin gets message(true), and
        // the preview is kept until the item is live.
        awaitMessage(alex, ManualApplyGuidance.message(false));
        sneakLeftClick(admin);
        awaitMessage(admin, ManualApplyGuidance.message(true));
        assertEquals(1, previewMaps(alex).size());

        // After /cj mint apply has reloaded the staged items, the same click mints and uses up the
        // preview.
        server.command(admin, "cj mint apply");
        awaitMessage(admin, "Staged items applied");
        sneakLeftClick(alex);
        awaitMessage(alex, "Minted");
        assertEquals(0, previewMaps(alex).size());
        assertEquals(1, minted(alex).size());
    }

    private void sneakLeftClick(StubPlayer player) {
        // Sneaking must be set before the event fires, since the interact listener checks it to
        // tell a quick mint from an ordinary click.
        player.setSneaking(true);
        server.fire(new PlayerInteractEvent(player, Action.LEFT_CLICK_AIR,
                player.getInventory().getItemInMainHand(), EquipmentSlot.HAND));
    }

    private List<ItemStack> minted(StubPlayer player) {
        // Anything in the inventory that is not a preview map counts as minted.
        return Arrays.stream(player.getInventory().getContents()).filter(Objects::nonNull)
                .filter(item -> !PreviewMapData.isPreviewMap(item)).toList();
    }
}
