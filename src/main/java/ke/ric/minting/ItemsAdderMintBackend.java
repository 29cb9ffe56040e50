/*
 * Connects ItemsAdder as a minting backend. probe looks up ItemsAdder and an enabled ProtocolLib,
 * resolves ItemsAdder API classes and methods by reflection, and stores the result. activate
 * accepts only a probe that passed; it then creates the reload coordinator and an installer rooted
 * in ItemsAdder's data folder. Until activate runs, install and reload return failed results.
 * verifyItem and buildItem call the reflected methods through BukkitThreadCalls.
 */
package ke.ric.minting;

import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

import ke.ric.Conjure;
import ke.ric.nexo.ItemCapabilitySpec;
import ke.ric.nexo.MintContext;
import ke.ric.nexo.MintResult;

import org.bukkit.Bukkit;
import org.bukkit.event.Event;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

final class ItemsAdderMintBackend implements MintBackend, MintRuntime {
    private final Conjure plugin;
    private final ItemsAdderMintRenderer renderer = new ItemsAdderMintRenderer();
    private Plugin itemsAdder;
    /**
     * Last probe outcome; activate refuses to run unless it reports available.
     */
    private BackendProbe probe;
    /**
     * These reflected handles are set only by a probe that succeeds.
     */
    private Method getInstance;
    private Method isInRegistry;
    private Method getItemStack;
    private Method getNamespacedId;
    private Class<? extends Event> loadedEvent;
    private Class<? extends Event> packEvent;
    private ReflectiveReloadCoordinator reload;
    private AtomicMintInstaller installer;

    ItemsAdderMintBackend(Conjure plugin) {
        this.plugin = plugin;
    }

    @Override
    public MintBackendId id() {
        return MintBackendId.ITEMSADDER;
    }

    @Override
    public BackendProbe probe() {
        // Kept in a field because activate later resolves ItemsAdder's data folder from it.
        itemsAdder = Bukkit.getPluginManager().getPlugin("ItemsAdder");
        if (itemsAdder == null) {
            // A missing plugin is reported as missing; the later failures are reported as
            // incompatible with the detected version.
            probe = BackendProbe.missing("ItemsAdder is not installed; ItemsAdder 4.0.16 also requires ProtocolLib");
            return probe;
        }
        String version = itemsAdder.getDescription().getVersion();
        Plugin protocolLib = Bukkit.getPluginManager().getPlugin("ProtocolLib");
        if (protocolLib == null || !protocolLib.isEnabled()) {
            probe = BackendProbe.incompatible(version, "ProtocolLib is required and must be enabled");
            return probe;
        }
        try {
            // Names are resolved through ItemsAdder's own class loader. Passing false means the
            // classes are not initialised during the lookup.
            ClassLoader loader = itemsAdder.getClass().getClassLoader();
            Class<?> stack = Class.forName("dev.lone.itemsadder.api.CustomStack", false, loader);
            getInstance = stack.getMethod("getInstance", String.class);
            isInRegistry = stack.getMethod("isInRegistry", String.class);
            getItemStack = stack.getMethod("getItemStack");
            getNamespacedId = stack.getMethod("getNamespacedID");
            loadedEvent = (Class<? extends Event>) Class.forName(
                    "dev.lone.itemsadder.api.Events.ItemsAdderLoadDataEvent", false, loader);
            packEvent = (Class<? extends Event>) Class.forName(
                    "dev.lone.itemsadder.api.Events.ItemsAdderPackCompressedEvent", false, loader);
            probe = BackendProbe.compatible(version);
        } catch (Throwable error) {
            probe = BackendProbe.incompatible(version, "required API methods are missing: "
                    + detail(error));
        }
        return probe;
    }

    @Override
    public void activate(boolean automaticApply) {
        // A null probe means probe was never called.
        if (probe == null || !probe.available()) {
            throw new IllegalStateException("ItemsAdder did not pass its capability probe");
        }
        reload = new ReflectiveReloadCoordinator(plugin, "ItemsAdder", loadedEvent, packEvent,
                "iazip", "itemsadder-full-reload.ack");
        // Textures and item configs are written under contents/conjure inside ItemsAdder's data
        // folder.
        Path root = itemsAdder.getDataFolder().toPath().resolve("contents/conjure");
        installer = new AtomicMintInstaller(root.resolve("textures/item"), root.resolve("configs/items"),
                this, automaticApply, id());
    }

    @Override
    public RenderedMintItem render(ItemCapabilitySpec specification, MintContext context) {
        return renderer.render(specification, context);
    }

    @Override
    public CompletionStage<MintResult> install(RenderedMintItem item) {
        // Before activate or after close, install completes at once with a failed result instead
        // of throwing.
        return installer == null ? CompletableFuture.completedFuture(
                MintResult.failed(item.itemId(), "ItemsAdder backend is not active")) : installer.install(item);
    }

    @Override
    public CompletionStage<Void> reloadAndAwaitReady() {
        return reload == null ? CompletableFuture.failedFuture(
                new IllegalStateException("ItemsAdder backend is not active")) : reload.reloadAndAwaitReady();
    }

    @Override
    public MintItemVerification verifyItem(String itemId, String ownerKey, String payloadKey) {
        return BukkitThreadCalls.call(plugin, () -> {
            // Registry membership is checked first; Boolean.TRUE.equals treats a null result as
            // missing.
            if (!Boolean.TRUE.equals(isInRegistry.invoke(null, itemId))) {
                return MintItemVerification.MISSING;
            }
            Object customStack = getInstance.invoke(null, itemId);
            // A null instance, a namespaced id different from the one requested, or a result that
            // is not an ItemStack all count as a mismatch.
            if (customStack == null || !itemId.equals(getNamespacedId.invoke(customStack))
                    || !(getItemStack.invoke(customStack) instanceof ItemStack)) {
                return MintItemVerification.MISMATCH;
            }
            return MintItemVerification.MATCH;
        });
    }

    @Override
    public ItemStack buildItem(String itemId) {
        return BukkitThreadCalls.call(plugin, () -> {
            Object customStack = getInstance.invoke(null, itemId);
            if (customStack == null || !itemId.equals(getNamespacedId.invoke(customStack))) {
                return null;
            }
            Object built = getItemStack.invoke(customStack);
            // Returns a clone, so callers can change the result without touching the stack
            // ItemsAdder returned.
            return built instanceof ItemStack itemStack ? itemStack.clone() : null;
        });
    }

    @Override
    public String loadToken() {
        // Reports "unavailable" until activate has created the coordinator.
        return reload == null ? "unavailable" : reload.loadToken();
    }

    @Override
    public void close() {
        if (installer != null) {
            installer.close();
        }
        // Clearing both fields makes install and reloadAndAwaitReady report an inactive backend
        // again. The probe result and reflected handles are kept.
        installer = null;
        reload = null;
    }

    private static String detail(Throwable error) {
        // Uses the exception's simple class name when it carries no message.
        return error.getMessage() == null ? error.getClass().getSimpleName() : error.getMessage();
    }
}
