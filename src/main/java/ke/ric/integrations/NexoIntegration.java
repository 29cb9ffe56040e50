/*
 * Connects to Nexo by reflection and holds the result in one shared instance. initialize looks up
 * Nexo's item methods and its two event classes, then builds a reload coordinator and an
 * installer. install, reload and item lookups use those objects until shutdown clears them. Every
 * public entry point checks its field first, so calls made before setup succeeds, or after
 * shutdown, get a "not active" failure instead of running.
 */
package ke.ric.integrations;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

import ke.ric.minting.BukkitThreadCalls;
import ke.ric.minting.MintedItemProof;
import ke.ric.minting.ReflectiveReloadCoordinator;
import ke.ric.nexo.AtomicNexoInstaller;
import ke.ric.nexo.MintResult;
import ke.ric.nexo.NexoRuntime;
import ke.ric.nexo.RenderedNexoItem;
import ke.ric.nexo.RuntimeItemVerification;

import org.bukkit.Bukkit;
import org.bukkit.event.Event;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

/**
 * Reaches Nexo by reflection, through the API that NexoMintBackend's probe checks, and stages,
 * reloads and verifies Conjure items there. A setup failure is kept in mintingError() rather than
 * thrown.
 */
public final class NexoIntegration {
    /**
     * Created eagerly; nothing runs until initialize is called.
     */
    private static final NexoIntegration INSTANCE = new NexoIntegration();

    /**
     * All of these are set together at the end of a successful initialize and nulled by shutdown;
     * unsynchronized readers copy one into a local so the check and the use see the same value.
     */
    private Plugin plugin;
    private Method itemFromId;
    private Method exists;
    private Method build;
    private ReflectiveReloadCoordinator reload;
    private AtomicNexoInstaller installer;
    private String mintingError;

    private NexoIntegration() {}

    public static NexoIntegration getInstance() {
        return INSTANCE;
    }

    /**
     * Textures go under pack/assets/conjure/textures/item in Nexo's data folder, matching the
     * renderer's conjure:item/<id>.png reference; configs go under items/conjure, where Nexo keeps
     * items as top-level YAML keys.
     */
    public synchronized void initialize(Plugin plugin, boolean automaticApply) {
        // Closes any earlier installer and clears an old error, so initialize can be called again.
        shutdown();
        try {
            Plugin nexo = Bukkit.getPluginManager().getPlugin("Nexo");
            if (nexo == null) {
                throw new IllegalStateException("Nexo is not installed");
            }
            // Nexo's classes are resolved through its own class loader, since Conjure's loader is
            // not asked for them here.
            ClassLoader loader = nexo.getClass().getClassLoader();
            Class<?> api = Class.forName("com.nexomc.nexo.api.NexoItems", true, loader);
            Method itemFromId = api.getMethod("itemFromId", String.class);
            Method exists = api.getMethod("exists", String.class);
            Method build = Class.forName("com.nexomc.nexo.items.ItemBuilder", true, loader).getMethod("build");
            // asSubclass throws ClassCastException for a class that is not a Bukkit Event; the
            // catch below records it like any lookup failure.
            Class<? extends Event> loaded = Class.forName(
                    "com.nexomc.nexo.api.events.NexoItemsLoadedEvent", true, loader).asSubclass(Event.class);
            Class<? extends Event> pack = Class.forName(
                    "com.nexomc.nexo.api.events.resourcepack.NexoPostPackGenerateEvent", true, loader)
                    .asSubclass(Event.class);
            ReflectiveReloadCoordinator reload = new ReflectiveReloadCoordinator(plugin, "Nexo", loaded, pack,
                    "nexo reload all", "nexo-full-reload.ack");
            Path data = nexo.getDataFolder().toPath();
            // Fields are assigned only after every lookup has succeeded, so a failed lookup leaves
            // no half-set state.
            this.plugin = plugin;
            this.itemFromId = itemFromId;
            this.exists = exists;
            this.build = build;
            this.reload = reload;
            // The last argument treats a YAML config as holding an item when the item id is one of
            // its top-level keys.
            this.installer = new AtomicNexoInstaller(data.resolve("pack/assets/conjure/textures/item"),
                    data.resolve("items/conjure"), runtime(), automaticApply, "Nexo",
                    (yaml, itemId) -> yaml.getKeys(false).contains(itemId));
        } catch (Throwable error) {
            // shutdown also nulls mintingError, so the error must be recorded after it.
            shutdown();
            mintingError = "Nexo integration failed: " + detail(error);
        }
    }

    /** Null once setup has succeeded. */
    public String mintingError() {
        return mintingError;
    }

    public CompletionStage<MintResult> install(RenderedNexoItem item) {
        AtomicNexoInstaller current = installer;
        // A missing installer yields an already completed failed result instead of a thrown
        // exception.
        return current == null
                ? CompletableFuture.completedFuture(MintResult.failed(item.itemId(), notActive()))
                : current.install(item);
    }

    public CompletionStage<Void> reloadAndAwaitItemsLoaded() {
        ReflectiveReloadCoordinator current = reload;
        return current == null
                ? CompletableFuture.failedFuture(new IllegalStateException(notActive()))
                : current.reloadAndAwaitReady();
    }

    /** Built on the server thread; null when Nexo does not know the id or is not set up. */
    public ItemStack getNexoItem(String itemId) {
        Plugin current = plugin;
        if (current == null) {
            return null;
        }
        return BukkitThreadCalls.call(current, () -> {
            ItemStack item = build(itemId);
            // The clone lets the caller change the stack without touching the one Nexo built.
            return item == null ? null : item.clone();
        });
    }

    public synchronized void shutdown() {
        if (installer != null) {
            installer.close();
        }
        installer = null;
        reload = null;
        plugin = null;
        itemFromId = null;
        exists = null;
        build = null;
        // After shutdown, notActive falls back to the generic message.
        mintingError = null;
    }

    /** Nexo's own item, compared by the conjure:owner and conjure:payload keys it carries. */
    private NexoRuntime runtime() {
        // Reads the fields at each call, so it sees a later shutdown or re-initialisation.
        return new NexoRuntime() {
            @Override public CompletionStage<Void> reloadAndAwaitItemsLoaded() {
                return NexoIntegration.this.reloadAndAwaitItemsLoaded();
            }

            @Override public RuntimeItemVerification verifyItem(String itemId, String ownerKey, String payloadKey) {
                Plugin current = plugin;
                if (current == null) {
                    // Unlike install, this throws directly rather than returning a failed stage.
                    throw new IllegalStateException(notActive());
                }
                return BukkitThreadCalls.call(current, () -> {
                    ItemStack item = build(itemId);
                    if (item == null) {
                        return RuntimeItemVerification.MISSING;
                    }
                    // A built item counts as MATCH only when MintedItemProof accepts both keys;
                    // any other built item is a MISMATCH.
                    return MintedItemProof.matches(item, ownerKey, payloadKey)
                            ? RuntimeItemVerification.MATCH : RuntimeItemVerification.MISMATCH;
                });
            }

            @Override public String loadToken() {
                ReflectiveReloadCoordinator current = reload;
                // Gives a fixed token while no coordinator exists.
                return current == null ? "unavailable" : current.loadToken();
            }
        };
    }

    /** Runs on the server thread. */
    private ItemStack build(String itemId) throws ReflectiveOperationException {
        // exists is checked first; a null or non-Boolean answer counts as absent.
        if (!Boolean.TRUE.equals(exists.invoke(null, itemId))) {
            return null;
        }
        Object builder = itemFromId.invoke(null, itemId);
        Object built = builder == null ? null : build.invoke(builder);
        // Any result that is not an ItemStack, including null, is reported as absent.
        return built instanceof ItemStack item ? item : null;
    }

    private String notActive() {
        return mintingError == null ? "Nexo integration is not active" : mintingError;
    }

    private static String detail(Throwable error) {
        Throwable current = error;
        // Unwraps nested reflection wrappers: an InvocationTargetException whose cause has the
        // message "bad id" reports "bad id". The loop stops at a wrapper with no cause.
        while (current instanceof InvocationTargetException && current.getCause() != null) {
            current = current.getCause();
        }
        // Falls back to the class name when there is no message, so the error text is never
        // "null".
        return current.getMessage() == null ? current.getClass().getSimpleName() : current.getMessage();
    }
}
