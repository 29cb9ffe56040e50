/*
 * Connects the Nexo plugin to the minting layer. probe looks up the installed Nexo plugin and
 * checks reflectively that its required API classes and methods exist, storing the result.
 * activate refuses to run unless that stored probe passed. After activation, rendering goes to a
 * NexoMintRenderer, and install, reload, item building and close delegate to the shared
 * NexoIntegration.
 */
package ke.ric.minting;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

import ke.ric.Conjure;
import ke.ric.integrations.NexoIntegration;
import ke.ric.nexo.ItemCapabilitySpec;
import ke.ric.nexo.MintContext;
import ke.ric.nexo.MintResult;
import ke.ric.nexo.RenderedNexoItem;

import org.bukkit.Bukkit;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

final class NexoMintBackend implements MintBackend {
    private final Conjure plugin;
    private final NexoMintRenderer renderer = new NexoMintRenderer();
    private Plugin nexo;
    /**
     * Set by every probe call and read by activate, so probe must run before activate.
     */
    private BackendProbe probe;

    NexoMintBackend(Conjure plugin) {
        this.plugin = plugin;
    }

    @Override
    public MintBackendId id() {
        return MintBackendId.NEXO;
    }

    @Override
    public BackendProbe probe() {
        // The plugin handle is looked up again on each probe, so a missing Nexo gives a missing
        // result with no version.
        nexo = Bukkit.getPluginManager().getPlugin("Nexo");
        if (nexo == null) {
            return probe = BackendProbe.missing("Nexo is not installed");
        }
        String version = nexo.getDescription().getVersion();
        try {
            // Nexo's own class loader is used, and false skips static initialization, so this only
            // checks that the API shapes exist without running Nexo code.
            ClassLoader loader = nexo.getClass().getClassLoader();
            Class<?> api = Class.forName("com.nexomc.nexo.api.NexoItems", false, loader);
            api.getMethod("itemFromId", String.class);
            api.getMethod("exists", String.class);
            api.getMethod("entries");
            Class<?> builder = Class.forName("com.nexomc.nexo.items.ItemBuilder", false, loader);
            builder.getMethod("build");
            Class.forName("com.nexomc.nexo.api.events.NexoItemsLoadedEvent", false, loader);
            Class.forName("com.nexomc.nexo.api.events.resourcepack.NexoPostPackGenerateEvent",
                    false, loader);
            return probe = BackendProbe.compatible(version);
        } catch (Throwable error) {
            return probe = BackendProbe.incompatible(version,
                    "required API methods are missing: " + detail(error));
        }
    }

    @Override
    public void activate(boolean automaticApply) {
        if (probe == null || !probe.available()) {
            throw new IllegalStateException("Nexo did not pass its capability probe");
        }
        NexoIntegration.getInstance().initialize(plugin, automaticApply);
        // NexoIntegration reports failure through mintingError rather than by throwing, so it is
        // turned into an exception here for MintingIntegration to catch and close.
        if (NexoIntegration.getInstance().mintingError() != null) {
            throw new IllegalStateException(NexoIntegration.getInstance().mintingError());
        }
    }

    @Override
    public RenderedMintItem render(
            ItemCapabilitySpec specification, MintContext context) {
        return renderer.render(specification, context);
    }

    @Override
    public CompletionStage<MintResult> install(RenderedMintItem item) {
        // An item rendered for another backend is refused with a completed failure instead of
        // being passed to Nexo.
        if (item.backend() != id()) {
            return CompletableFuture.completedFuture(MintResult.failed(item.itemId(),
                    "rendered item targets " + item.backend().displayName() + ", not Nexo"));
        }
        // Copies each rendered field, in order, into the Nexo-specific item record that
        // NexoIntegration installs.
        return NexoIntegration.getInstance().install(new RenderedNexoItem(
                item.itemId(),
                item.ownerKey(),
                item.payloadKey(),
                item.textureRelativePath(),
                item.configRelativePath(),
                item.texturePng(),
                item.configuration()));
    }

    @Override
    public CompletionStage<Void> reloadAndAwaitReady() {
        return NexoIntegration.getInstance().reloadAndAwaitItemsLoaded();
    }

    @Override
    public ItemStack buildItem(String itemId) {
        return NexoIntegration.getInstance().getNexoItem(itemId);
    }

    @Override
    public void close() {
        NexoIntegration.getInstance().shutdown();
    }

    private static String detail(Throwable error) {
        // Uses the error's class name when it has no message, for example when a lookup throws
        // without a message.
        return error.getMessage() == null ? error.getClass().getSimpleName() : error.getMessage();
    }
}
