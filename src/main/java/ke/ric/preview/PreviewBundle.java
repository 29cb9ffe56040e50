/*
 * Immutable queued preview delivery for one player: the generation, its prompt, optional
 * capability text, the assets still to deliver, a refresh attempt count and an optional abandon
 * reason. The shorter constructors default the warning and abandon reason to null and the attempt
 * count to zero. Each with method returns a changed copy that goes back through the same checks.
 */
package ke.ric.preview;

import java.util.List;
import java.util.UUID;

public record PreviewBundle(
        UUID playerId,
        String generationId,
        String prompt,
        String capabilitySpec,
        String capabilityWarning,
        List<PreviewAsset> assets,
        int refreshAttempt,
        String abandonedReason
) {
    public PreviewBundle(UUID playerId, String generationId, String prompt,
            String capabilitySpec, List<PreviewAsset> assets) {
        this(playerId, generationId, prompt, capabilitySpec, null, assets, 0, null);
    }

    public PreviewBundle(UUID playerId, String generationId, String prompt,
            String capabilitySpec, List<PreviewAsset> assets, int refreshAttempt) {
        this(playerId, generationId, prompt, capabilitySpec, null, assets, refreshAttempt, null);
    }

    public PreviewBundle(UUID playerId, String generationId, String prompt,
            String capabilitySpec, String capabilityWarning, List<PreviewAsset> assets) {
        this(playerId, generationId, prompt, capabilitySpec, capabilityWarning, assets, 0, null);
    }

    /**
     * Copies assets into an unmodifiable list, so later changes to the caller's list do not reach
     * the bundle. A null abandonedReason is allowed, but a blank one is rejected.
     */
    public PreviewBundle {
        assets = List.copyOf(assets);
        if (refreshAttempt < 0) {
            throw new IllegalArgumentException("refreshAttempt must be non-negative");
        }
        if (abandonedReason != null && abandonedReason.isBlank()) {
            throw new IllegalArgumentException("abandonedReason must not be blank");
        }
    }

    public PreviewBundle withRemaining(List<PreviewAsset> remaining) {
        return new PreviewBundle(playerId, generationId, prompt, capabilitySpec, capabilityWarning,
                remaining, refreshAttempt, abandonedReason);
    }

    public PreviewBundle withRefreshAttempt(int attempt) {
        return new PreviewBundle(playerId, generationId, prompt, capabilitySpec, capabilityWarning,
                assets, attempt, abandonedReason);
    }

    public PreviewBundle withAbandoned(String reason) {
        return new PreviewBundle(playerId, generationId, prompt, capabilitySpec, capabilityWarning,
                assets, refreshAttempt, reason);
    }

    /**
     * Clears the abandon reason and resets the attempt count to zero, keeping the assets.
     */
    public PreviewBundle forRetry() {
        return new PreviewBundle(playerId, generationId, prompt, capabilitySpec, capabilityWarning,
                assets, 0, null);
    }
}
