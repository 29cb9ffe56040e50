package ke.ric.minting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

import com.comphenix.protocol.ProtocolLib;
import com.nexomc.nexo.NexoPlugin;
import dev.lone.itemsadder.ItemsAdderPlugin;
import ke.ric.ConjureHarness;
import ke.ric.nexo.ItemCapabilitySpec;
import ke.ric.nexo.ItemCapabilityValidator;
import ke.ric.nexo.MintContext;
import ke.ric.nexo.MintResult;
import net.momirealms.craftengine.bukkit.CraftEnginePlugin;

import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

/** Each item plug-in stand-in alone beside Conjure, driven through MintingIntegration as the plug-in sets it up. */
class MintingBackendsTest extends ConjureHarness {
    /**
     * A food spec with a regeneration effect, shared by the Nexo and CraftEngine tests.
     */
    private static final String FOOD = "{\"kind\":\"food\",\"base_material\":\"APPLE\",\"max_stack_size\":16,"
            + "\"nutrition\":4,\"saturation\":2.4,\"consume_seconds\":1.2,\"can_always_eat\":true,\"effects\":"
            + "[{\"id\":\"minecraft:regeneration\",\"duration_seconds\":5,\"amplifier\":1,\"probability\":0.5}]}";
    /**
     * A weapon spec with durability, attack numbers and an enchantment, used by the ItemsAdder
     * test.
     */
    private static final String WEAPON = "{\"kind\":\"weapon\",\"base_material\":\"DIAMOND_SWORD\",\"durability\":900,"
            + "\"attack_damage\":9,\"attack_speed\":1.6,\"enchantments\":[{\"id\":\"minecraft:sharpness\",\"level\":3}]}";
    private static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n', 0};

    private final MintingIntegration minting = MintingIntegration.getInstance();

    @Test
    void nexoInstallsReloadsAndBuildsAVerifiedItem() throws Exception {
        mintsVerifiedItem(MintBackendId.NEXO, FOOD, NexoPlugin.class);
    }

    @Test
    void itemsAdderInstallsReloadsAndBuildsAVerifiedItem() throws Exception {
        mintsVerifiedItem(MintBackendId.ITEMSADDER, WEAPON, ItemsAdderPlugin.class, ProtocolLib.class);
    }

    @Test
    void craftEngineInstallsReloadsAndBuildsAVerifiedItem() throws Exception {
        mintsVerifiedItem(MintBackendId.CRAFTENGINE, FOOD, CraftEnginePlugin.class);
    }

    @Test
    void withoutAutomaticApplyTheItemIsStagedUntilTheBackendIsReloaded() throws Exception {
        // The first install only stages the files; once the reload has finished, a second install
        // of the same item is expected to find it live and report INSTALLED.
        start(false, NexoPlugin.class);
        RenderedMintItem item = minting.render(spec(WEAPON), context());
        assertEquals(MintResult.Status.STAGED_MANUAL, await(minting.install(item)).status());
        await(minting.reloadAndAwaitReady());
        assertEquals(MintResult.Status.INSTALLED, await(minting.install(item)).status());
    }

    @Test
    void aForeignFileDefiningTheSameIdIsACollision() throws Exception {
        start(true, CraftEnginePlugin.class);
        RenderedMintItem item = minting.render(spec(FOOD), context());
        Path items = folder.resolve("plugins/CraftEngine/resources/conjure/configuration/items");
        Files.createDirectories(items);
        // A file Conjure does not own defines the same item id under the config root, so the
        // install must refuse to write.
        Files.writeString(items.resolve("theirs.yml"), "items:\n  " + item.itemId() + ":\n    material: stone\n");
        assertEquals(MintResult.Status.COLLISION, await(minting.install(item)).status());
        // The item's own config path, resolved under the items folder, must still be absent after
        // the refusal.
        assertTrue(Files.notExists(items.resolve(item.configRelativePath())));
    }

    private void mintsVerifiedItem(MintBackendId id, String json, Class<?>... plugins) throws Exception {
        start(true, plugins);
        assertEquals(Optional.of(id), minting.selectedBackend(), minting.statusMessage());
        ItemCapabilitySpec spec = spec(json);
        RenderedMintItem item = minting.render(spec, context());
        MintResult result = await(minting.install(item));
        assertEquals(MintResult.Status.INSTALLED, result.status(), result.message());
        // buildVerifiedItem runs on the server thread through server.call, and the proof must
        // match the owner and payload keys that render gave.
        ItemStack minted = server.call(() -> minting.buildVerifiedItem(item.itemId(), item.ownerKey(), item.payloadKey(), spec));
        assertTrue(MintedItemProof.matches(minted, item.ownerKey(), item.payloadKey()));
    }

    private void start(boolean automaticApply, Class<?>... plugins) throws Exception {
        // Five credits, and only the automatic-apply setting varies between the tests.
        start(5, Map.of("minting.automatic-apply", automaticApply), plugins);
    }

    private static ItemCapabilitySpec spec(String json) {
        ItemCapabilityValidator.ValidationResult parsed = new ItemCapabilityValidator().parse(json);
        // A null reason means the JSON passed validation, so spec() is safe to use.
        assertEquals(null, parsed.reason());
        return parsed.spec();
    }

    private static MintContext context() {
        return new MintContext("Ruby Bite", "gen-1", "asset-1", "a glowing ruby", PNG);
    }

    private <T> T await(CompletionStage<T> stage) {
        CompletableFuture<T> future = stage.toCompletableFuture();
        await(future::isDone);
        // join returns the value or throws the stage's failure wrapped in a CompletionException.
        return future.join();
    }
}
