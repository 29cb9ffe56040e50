/*
 * Carries the state of one generation job as reported to callers: status, failure code, remaining
 * count, retry delay, produced assets and capability details. The two shorter constructors fill
 * the capability fields with defaults and delegate to the canonical one. Its compact body
 * normalises and validates every instance, so each status passes the same checks.
 */
package ke.ric.generation;

import java.util.List;

public record GenerationStatus(
        String jobId,
        GenerationJobStatus status,
        String failureCode,
        int remaining,
        long retryAfterMillis,
        List<GenerationAsset> assets,
        String itemBehavior,
        String capabilityStatus,
        String capabilitySpec,
        String capabilityWarning,
        int capabilityRevision,
        String effectiveCapabilityAttemptId
) {
    public GenerationStatus(
            String jobId,
            GenerationJobStatus status,
            String failureCode,
            int remaining,
            long retryAfterMillis,
            List<GenerationAsset> assets
    ) {
        // Defaults: empty item behavior, capability status "not_requested", no spec, warning or
        // effective attempt id, and revision 0.
        this(
                jobId,
                status,
                failureCode,
                remaining,
                retryAfterMillis,
                assets,
                "",
                "not_requested",
                null,
                null,
                0,
                null
        );
    }

    public GenerationStatus(
            String jobId,
            GenerationJobStatus status,
            String failureCode,
            int remaining,
            long retryAfterMillis,
            List<GenerationAsset> assets,
            String itemBehavior,
            String capabilityStatus,
            String capabilitySpec,
            String capabilityWarning
    ) {
        // Keeps the given capability fields but starts at revision 0 with no effective attempt id.
        this(
                jobId,
                status,
                failureCode,
                remaining,
                retryAfterMillis,
                assets,
                itemBehavior,
                capabilityStatus,
                capabilitySpec,
                capabilityWarning,
                0,
                null
        );
    }

    public GenerationStatus {
        // Copies into an unmodifiable list, so later edits to the caller's list do not show; a
        // null list or element throws here.
        assets = List.copyOf(assets);
        itemBehavior = itemBehavior == null ? "" : itemBehavior;
        if (capabilityRevision < 0) {
            throw new IllegalArgumentException("capability revision must be non-negative");
        }
        // A COMPLETE status must hold one asset per GenerationProfile constant; other statuses may
        // hold any number.
        if (status == GenerationJobStatus.COMPLETE && assets.size() != GenerationProfile.values().length) {
            throw new IllegalArgumentException("complete generation must contain exactly four assets");
        }
    }
}
