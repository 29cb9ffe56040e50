/*
 * Chooses the capability spec, warning and revision a mint uses. fromStatus takes them from a
 * fetched generation status, and offlineFallback keeps the stored spec, marking the selection as
 * not refreshed.
 */
package ke.ric.nexo;

import ke.ric.generation.GenerationStatus;

public final class MintCapabilityRefresher {
    private static final String STALE_WARNING =
            "Could not refresh current item behaviour; this preview's embedded capability may be outdated.";

    public record Selection(String capabilitySpec, String warning, int revision, boolean refreshed) {}

    private MintCapabilityRefresher() {}

    public static Selection fromStatus(GenerationStatus status, String fallbackSpec,
            String fallbackWarning) {
        // A null spec falls back to the stored one, while the warning and revision always come
        // from the status.
        String spec = status.capabilitySpec() == null ? fallbackSpec : status.capabilitySpec();
        return new Selection(spec, status.capabilityWarning(), status.capabilityRevision(), true);
    }

    public static Selection offlineFallback(String fallbackSpec, String fallbackWarning) {
        // E.g. "Too strong." becomes "Too strong. " followed by the stale notice; a null or blank
        // warning yields the notice alone.
        String warning = fallbackWarning == null || fallbackWarning.isBlank()
                ? STALE_WARNING
                : fallbackWarning.trim() + " " + STALE_WARNING;
        return new Selection(fallbackSpec, warning, 0, false);
    }
}
