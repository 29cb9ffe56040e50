/*
 * Wraps an AtomicNexoInstaller so that callers can work with neutral mint types instead of Nexo
 * ones. The constructor adapts the MintRuntime to the NexoRuntime interface and hands the delegate
 * a backend-specific predicate that decides whether a YAML configuration defines a given item id.
 * install rejects null items and items rendered for a different backend with an already completed
 * failure, then copies the item field by field into a RenderedNexoItem and delegates. close passes
 * through to the delegate.
 */
package ke.ric.minting;

import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

import ke.ric.nexo.AtomicNexoInstaller;
import ke.ric.nexo.MintResult;
import ke.ric.nexo.NexoRuntime;
import ke.ric.nexo.RenderedNexoItem;
import ke.ric.nexo.RuntimeItemVerification;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/** Neutral resourcepack staging and registry transaction facade. */
public final class AtomicMintInstaller implements AutoCloseable {

    private final MintBackendId backend;
    private final AtomicNexoInstaller delegate;

    public AtomicMintInstaller(Path textureRoot,
                               Path configRoot,
                               MintRuntime runtime,
                               boolean automaticApply,
                               MintBackendId backend) {
        // Both are checked up front because the backend supplies the delegate's display name and
        // the lookup rule, and the runtime is wrapped for every later reload and verification.
        if (runtime == null || backend == null) {
            throw new IllegalArgumentException("runtime and backend are required");
        }
        this.backend = backend;
        this.delegate = new AtomicNexoInstaller(
            textureRoot,
            configRoot,
            adapt(runtime),
            automaticApply,
            backend.displayName(),
            (yaml, itemId) -> defines(yaml, backend, itemId)
        );
    }

    public CompletionStage<MintResult> install(RenderedMintItem item) {
        // A null item yields a completed failure with a null item id instead of an exception, so
        // callers always get a stage back.
        if (item == null) {
            return CompletableFuture.completedFuture(
                MintResult.failed(null, "rendered item is required"));
        }
        // Backends are compared by identity, so an item rendered for ItemsAdder sent to a Nexo
        // installer fails here without touching the delegate.
        if (item.backend() != backend) {
            return CompletableFuture.completedFuture(MintResult.failed(
                item.itemId(),
                "rendered item targets " + item.backend().displayName()
                    + ", not " + backend.displayName()));
        }
        return delegate.install(new RenderedNexoItem(
            item.itemId(),
            item.ownerKey(),
            item.payloadKey(),
            item.textureRelativePath(),
            item.configRelativePath(),
            item.texturePng(),
            item.configuration()));
    }

    private static NexoRuntime adapt(MintRuntime runtime) {
        return new NexoRuntime() {
            @Override public CompletionStage<Void> reloadAndAwaitItemsLoaded() {
                return runtime.reloadAndAwaitReady();
            }

            @Override public RuntimeItemVerification verifyItem(String itemId, String ownerKey, String payloadKey) {
                // Maps each runtime verification constant to the Nexo constant of the same name;
                // the switch has no default, so it covers exactly these three cases.
                return switch (runtime.verifyItem(itemId, ownerKey, payloadKey)) {
                    case MISSING -> RuntimeItemVerification.MISSING;
                    case MATCH -> RuntimeItemVerification.MATCH;
                    case MISMATCH -> RuntimeItemVerification.MISMATCH;
                };
            }

            @Override public String loadToken() {
                return runtime.loadToken();
            }
        };
    }

    private static boolean defines(YamlConfiguration yaml, MintBackendId backend, String itemId) {
        // Nexo configurations keep item ids as top-level keys, while the other backends nest them
        // under an "items" section.
        if (backend == MintBackendId.NEXO) return yaml.getKeys(false).contains(itemId);

        ConfigurationSection items = yaml.getConfigurationSection("items");
        if (items == null) return false;
        // For ItemsAdder the namespace prefix is dropped, so "conjure:ruby" is looked up as
        // "ruby"; other backends use the id unchanged.
        String key = backend == MintBackendId.ITEMSADDER && itemId.startsWith("conjure:")
            ? itemId.substring("conjure:".length())
            : itemId;
        return items.getKeys(false).contains(key);
    }

    @Override public void close() {
        delegate.close();
    }
}
