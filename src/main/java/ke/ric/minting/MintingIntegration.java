/*
 * Holds the single shared minting state: it builds the Nexo, ItemsAdder and CraftEngine backends,
 * probes each one, asks MintBackendSelector to pick one, and activates only that one as the active
 * backend. The public render, install, reload and build calls all delegate to the active backend.
 * When there is none, they either throw or return a failure carrying statusMessage. initialize and
 * shutdown are synchronized and share the backend map, probe map, selection and activation error;
 * shutdown resets everything so initialize can run again.
 */
package ke.ric.minting;

import java.lang.reflect.InvocationTargetException;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CompletionStage;

import ke.ric.Conjure;
import ke.ric.nexo.ItemCapabilitySpec;
import ke.ric.nexo.MintContext;
import ke.ric.nexo.MintResult;

import org.bukkit.inventory.ItemStack;

/**
 * Probes the known minting backends, activates at most one of them and exposes its capabilities to Conjure.
 */
public final class MintingIntegration {
    private static final MintingIntegration INSTANCE = new MintingIntegration();

    private final Map<MintBackendId, MintBackend> backends = new EnumMap<>(MintBackendId.class);
    private final Map<MintBackendId, BackendProbe> probes = new EnumMap<>(MintBackendId.class);
    private MintBackend active;
    private MintBackendSelection selection = new MintBackendSelection(null,
            "Item minting has not initialized. Generation and previews remain available.", null);
    private String activationError;

    private MintingIntegration() {}

    public static MintingIntegration getInstance() {
        return INSTANCE;
    }

    public synchronized void initialize(Conjure plugin) {
        // A non-empty backend map means setup already ran, so repeat calls do nothing; after
        // invalid settings the map stays empty, so a later call retries.
        if (!backends.isEmpty()) {
            return;
        }
        MintingSettings settings;
        try {
            settings = MintingSettings.from(plugin.getConfig());
        } catch (IllegalArgumentException error) {
            activationError = "Invalid minting configuration: " + error.getMessage()
                    + ". Generation and previews remain available.";
            selection = new MintBackendSelection(null, activationError, null);
            plugin.getLogger().warning(activationError);
            return;
        }

        backends.put(MintBackendId.NEXO, new NexoMintBackend(plugin));
        backends.put(MintBackendId.ITEMSADDER, new ItemsAdderMintBackend(plugin));
        backends.put(MintBackendId.CRAFTENGINE, new CraftEngineMintBackend(plugin));

        for (var entry : backends.entrySet()) {
            BackendProbe probe;
            try {
                probe = entry.getValue().probe();
            } catch (Throwable error) {
                probe = BackendProbe.incompatible("unknown",
                        "capability probe failed: " + detail(error));
            }
            probes.put(entry.getKey(), probe);
        }

        selection = MintBackendSelector.select(settings.backend(), settings.priority(), probes);
        // With no selection, the selector's message becomes the activation error and nothing is
        // activated.
        if (selection.selected().isEmpty()) {
            activationError = selection.message();
            plugin.getLogger().info(selection.message());
            return;
        }

        MintBackend candidate = backends.get(selection.selected().orElseThrow());
        try {
            candidate.activate(settings.automaticApply());
            // active is assigned only after activate returns, so a failed activation leaves the
            // integration unavailable.
            active = candidate;
            activationError = null;
            plugin.getLogger().info(selection.message());
            selection.warning().ifPresent(plugin.getLogger()::warning);
        } catch (Throwable error) {
            // The selection still says the backend was selected, so this error is stored
            // separately and takes priority in statusMessage.
            activationError = candidate.id().displayName() + " activation failed: "
                    + detail(error) + ". Generation and previews remain available.";
            plugin.getLogger().warning(activationError);
            try {
                // The half-activated backend is closed, and any error from closing is dropped so
                // the activation error stays the reported one.
                candidate.close();
            } catch (Throwable ignored) {
            }
        }
    }

    public boolean available() {
        return active != null;
    }

    public Optional<MintBackendId> selectedBackend() {
        return Optional.ofNullable(active).map(MintBackend::id);
    }

    public String backendName() {
        return active == null ? "item backend" : active.id().displayName();
    }

    public String statusMessage() {
        return activationError == null ? selection.message() : activationError;
    }

    public Optional<String> warning() {
        return selection.warning();
    }

    public Map<MintBackendId, BackendProbe> probes() {
        // Returns an immutable snapshot, so callers cannot change the probe results.
        return Map.copyOf(probes);
    }

    public RenderedMintItem render(ItemCapabilitySpec specification, MintContext context) {
        return requireActive().render(specification, context);
    }

    public CompletionStage<MintResult> install(RenderedMintItem item) {
        // Unlike render and buildVerifiedItem, install reports inactivity as a completed failed
        // result instead of throwing.
        if (active == null) {
            return CompletableFuture.completedFuture(
                    MintResult.failed(item == null ? null : item.itemId(), statusMessage()));
        }
        return active.install(item);
    }

    public CompletionStage<Void> reloadAndAwaitReady() {
        if (active == null) {
            return CompletableFuture.failedFuture(new IllegalStateException(statusMessage()));
        }
        return active.reloadAndAwaitReady();
    }

    public ItemStack buildVerifiedItem(
            String itemId,
            String ownerKey,
            String payloadKey,
            ItemCapabilitySpec specification) {
        MintBackend backend = requireActive();
        ItemStack built = backend.buildItem(itemId);
        // A backend that cannot build the id returns null, and that null skips verification and
        // stamping.
        if (built == null) {
            return null;
        }
        ItemCapabilityVerification.verify(built, specification);
        // The stamped item is a clone of the built one, with owner and payload proof added after
        // capability verification.
        return MintedItemProof.stampAndVerify(built, ownerKey, payloadKey);
    }

    public synchronized void shutdown() {
        // Iterates over a copy so the maps can be cleared afterwards, and a failing close does not
        // stop the remaining backends from closing.
        for (MintBackend backend : List.copyOf(backends.values())) {
            try {
                backend.close();
            } catch (Throwable ignored) {
            }
        }
        backends.clear();
        probes.clear();
        active = null;
        activationError = null;
        selection = new MintBackendSelection(null,
                "Item minting has not initialized. Generation and previews remain available.",
                null);
    }

    private MintBackend requireActive() {
        if (active == null) {
            throw new IllegalStateException(statusMessage());
        }
        return active;
    }

    private static String detail(Throwable error) {
        Throwable current = error;
        // Unwraps only CompletionException and InvocationTargetException layers, so for example an
        // InvocationTargetException wrapping an exception with message "x" yields "x"; a
        // message-less error yields its simple class name.
        while (current.getCause() != null
                && (current instanceof CompletionException
                || current instanceof InvocationTargetException)) {
            current = current.getCause();
        }
        return current.getMessage() == null ? current.getClass().getSimpleName() : current.getMessage();
    }
}
