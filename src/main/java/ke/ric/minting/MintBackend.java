package ke.ric.minting;

import java.util.concurrent.CompletionStage;

import ke.ric.nexo.ItemCapabilitySpec;
import ke.ric.nexo.MintContext;
import ke.ric.nexo.MintResult;

import org.bukkit.inventory.ItemStack;

/** Backend-specific lifecycle and runtime access for one active provider. */
public interface MintBackend extends AutoCloseable {
    /** @return this backend's stable identifier */
    MintBackendId id();

    /** @return whether this backend is present and compatible */
    BackendProbe probe();

    /** @param automaticApply whether installed resources may be applied automatically */
    void activate(boolean automaticApply);

    /** Renders the backend-specific resources for one item. */
    RenderedMintItem render(ItemCapabilitySpec specification, MintContext context);

    /** Installs one rendered item. */
    CompletionStage<MintResult> install(RenderedMintItem item);

    /** Reloads the backend and completes once it is ready. */
    CompletionStage<Void> reloadAndAwaitReady();

    /** Creates a fresh item, or returns {@code null} when absent. */
    ItemStack buildItem(String itemId);

    /** Releases backend resources. */
    @Override
    void close();
}
