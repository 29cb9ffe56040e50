/*
 * Manages queued map previews for players: it queues a complete generation as a bundle, gives its
 * assets through PreviewDelivery, and updates the PreviewQueueStore as each asset is handed over.
 * On the refresh side, refreshUrls, setRefreshAttempt and quarantine replace expiring URLs, count
 * failed refreshes or mark a bundle abandoned. retryQuarantined and clearQuarantined release a
 * quarantined bundle. Any stored bundle, quarantined or not, blocks a new generation.
 */
package ke.ric.preview;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import ke.ric.generation.GenerationJobStatus;
import ke.ric.generation.GenerationStatus;

public final class PreviewService {
    /**
     * Assets whose URL expires within this margin of now are treated as already expired.
     */
    private static final Duration EXPIRY_MARGIN = Duration.ofSeconds(30);

    public enum DeliveryResult {
        DELIVERED,
        PLAYER_OFFLINE,
        INVENTORY_FULL,
        URL_EXPIRED,
        QUARANTINED,
        NOTHING_QUEUED
    }

    private final PreviewQueueStore store;
    private final PreviewDelivery delivery;
    private final Clock clock;

    public PreviewService(PreviewQueueStore store, PreviewDelivery delivery, Clock clock) {
        this.store = store;
        this.delivery = delivery;
        this.clock = clock;
    }

    public void queue(UUID playerId, String prompt, String capabilitySpec, GenerationStatus status) {
        // Saving before the delivery attempt keeps the bundle queued when the player is offline or
        // the inventory fills.
        queueOnly(playerId, prompt, capabilitySpec, status);
        if (delivery.isOnline(playerId)) {
            deliverQueued(playerId);
        }
    }

    public void queueOnly(UUID playerId, String prompt, String capabilitySpec, GenerationStatus status) {
        // Only COMPLETE statuses with exactly four assets are accepted.
        if (status.status() != GenerationJobStatus.COMPLETE || status.assets().size() != 4) {
            throw new IllegalArgumentException("only complete four-asset generations can be previewed");
        }
        store.save(new PreviewBundle(playerId, status.jobId(), prompt, capabilitySpec, status.capabilityWarning(),
                status.assets().stream().map(PreviewAsset::from).toList()));
    }

    public DeliveryResult deliverQueued(UUID playerId) {
        PreviewBundle bundle = store.load(playerId);
        if (bundle == null) return DeliveryResult.NOTHING_QUEUED;
        if (bundle.abandonedReason() != null) return DeliveryResult.QUARANTINED;
        if (!delivery.isOnline(playerId)) return DeliveryResult.PLAYER_OFFLINE;
        // If an asset expires at now plus 20 seconds, safeUntil is now plus 30, which is not
        // before that expiry, so URL_EXPIRED is returned. One asset close to expiry fails the
        // whole bundle, and this is checked before anything is given.
        Instant safeUntil = clock.instant().plus(EXPIRY_MARGIN);
        if (bundle.assets().stream().anyMatch(asset -> !safeUntil.isBefore(asset.urlExpiresAt()))) {
            return DeliveryResult.URL_EXPIRED;
        }

        ArrayList<PreviewAsset> remaining = new ArrayList<>(bundle.assets());
        while (!remaining.isEmpty()) {
            PreviewAsset asset = remaining.getFirst();
            // An asset already in the inventory counts as given, so one handed over before its
            // removal was saved is not given twice. When tryGive fails, the current remaining list
            // is saved and delivery stops.
            if (!delivery.alreadyDelivered(playerId, asset) && !delivery.tryGive(playerId, bundle, asset)) {
                store.save(bundle.withRemaining(remaining));
                return DeliveryResult.INVENTORY_FULL;
            }
            remaining.removeFirst();
            // Progress is saved after every asset and the entry is deleted after the last one, so
            // a later call resumes with only the assets still missing.
            if (remaining.isEmpty()) {
                store.delete(playerId);
            } else {
                store.save(bundle.withRemaining(remaining));
            }
        }
        return DeliveryResult.DELIVERED;
    }

    public void refreshUrls(UUID playerId, GenerationStatus refreshed) {
        PreviewBundle queued = store.load(playerId);
        if (queued == null) {
            return;
        }
        if (!queued.generationId().equals(refreshed.jobId()) ||
                refreshed.status() != GenerationJobStatus.COMPLETE) {
            throw new IllegalArgumentException("refreshed generation does not match queued previews");
        }

        // toMap throws IllegalStateException if the refreshed status lists the same asset id
        // twice.
        Map<String, PreviewAsset> replacements = refreshed.assets().stream()
                .map(PreviewAsset::from)
                .collect(Collectors.toMap(PreviewAsset::assetId, Function.identity()));
        ArrayList<PreviewAsset> remaining = new ArrayList<>();
        // Only assets still queued are replaced, in their queued order. Extra refreshed assets are
        // ignored, and a missing one aborts without saving.
        for (PreviewAsset asset : queued.assets()) {
            PreviewAsset replacement = replacements.get(asset.assetId());
            if (replacement == null) {
                throw new IllegalArgumentException("refreshed response omitted queued asset " + asset.assetId());
            }
            remaining.add(replacement);
        }
        // forRetry resets the attempt count and any abandon reason now that fresh URLs are stored.
        store.save(queued.withRemaining(remaining).forRetry());
    }

    public PreviewBundle queued(UUID playerId) {
        return store.load(playerId);
    }

    public List<PreviewBundle> queued() {
        return store.loadAll();
    }

    public boolean isOnline(UUID playerId) {
        return delivery.isOnline(playerId);
    }

    public void setRefreshAttempt(UUID playerId, int attempt) {
        PreviewBundle queued = store.load(playerId);
        if (queued != null) store.save(queued.withRefreshAttempt(attempt));
    }

    public void quarantine(UUID playerId, String reason) {
        PreviewBundle queued = store.load(playerId);
        if (queued != null) store.save(queued.withAbandoned(reason));
    }

    public boolean retryQuarantined(UUID playerId) {
        PreviewBundle queued = store.load(playerId);
        if (queued == null || queued.abandonedReason() == null) return false;
        store.save(queued.forRetry());
        return true;
    }

    public boolean clearQuarantined(UUID playerId) {
        PreviewBundle queued = store.load(playerId);
        if (queued == null || queued.abandonedReason() == null) return false;
        store.delete(playerId);
        return true;
    }

    public boolean blocksGeneration(UUID playerId) {
        return store.load(playerId) != null;
    }
}
