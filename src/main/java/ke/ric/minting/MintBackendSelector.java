/*
 * Chooses one minting backend from a configured name, a priority list and per-backend probe
 * results, and returns a MintBackendSelection holding the chosen id, a status message and an
 * optional version warning. An explicit name checks only that backend, while "auto" takes the
 * first available entry in priority order. When nothing is chosen, the id is null and the message
 * says generation and previews remain available.
 */
package ke.ric.minting;

import java.util.List;
import java.util.Map;

public final class MintBackendSelector {
    private MintBackendSelector() {}

    public static MintBackendSelection select(
            String configuredBackend,
            List<MintBackendId> priority,
            Map<MintBackendId, BackendProbe> probes) {
        // The priority list is required even when a specific backend is configured, because this
        // check runs before the configured value is read.
        if (priority == null || priority.isEmpty()) {
            throw new IllegalArgumentException("minting priority is required");
        }
        // Null, blank or "auto" in any letter case means automatic selection; any other value is
        // trimmed and then parsed.
        String configured = configuredBackend == null || configuredBackend.isBlank()
                ? "auto" : configuredBackend.trim();
        if (!configured.equalsIgnoreCase("auto")) {
            MintBackendId requested;
            try {
                requested = MintBackendId.parse(configured);
            } catch (IllegalArgumentException error) {
                // An unknown backend name becomes an empty selection carrying the parse message
                // instead of an exception.
                return new MintBackendSelection(null,
                        error.getMessage() + ". Generation and previews remain available.",
                        null);
            }
            BackendProbe probe = probeFor(requested, probes);
            // An explicitly named backend never falls back to the priority list, even if another
            // backend is available.
            return probe.available()
                    ? selected(requested, probe)
                    : unavailable(requested, probe);
        }

        for (MintBackendId candidate : priority) {
            BackendProbe probe = probeFor(candidate, probes);
            if (probe.available()) {
                return selected(candidate, probe);
            }
        }

        // Reports every priority entry's label and probe reason in order, for example "(A 1.4: r1;
        // B: r2)" when only A's probe had a version.
        StringBuilder reasons = new StringBuilder("No compatible item minting backend is available (");
        for (int index = 0; index < priority.size(); index++) {
            if (index > 0) {
                reasons.append("; ");
            }
            MintBackendId id = priority.get(index);
            BackendProbe probe = probeFor(id, probes);
            reasons.append(label(id, probe)).append(": ").append(probe.reason());
        }
        reasons.append("). Generation and previews remain available.");
        return new MintBackendSelection(null, reasons.toString(), null);
    }

    private static MintBackendSelection selected(MintBackendId id, BackendProbe probe) {
        String label = label(id, probe);
        // The warning appears whenever the probed version differs from the certified one,
        // including when the probe reported no version.
        String warning = id.certifiedVersion().equals(probe.version()) ? null
                : label + " passed its API capability probe, but is not the certified "
                + id.certifiedVersion() + " build.";
        return new MintBackendSelection(id, label + " selected for item minting.", warning);
    }

    private static MintBackendSelection unavailable(MintBackendId id, BackendProbe probe) {
        return new MintBackendSelection(null, label(id, probe)
                + " is unavailable: " + probe.reason()
                + ". Generation and previews remain available.", null);
    }

    private static BackendProbe probeFor(MintBackendId id, Map<MintBackendId, BackendProbe> probes) {
        if (probes == null) {
            return BackendProbe.missing(id.displayName() + " was not probed");
        }
        // Backends absent from the probe map, or a null map, are reported as missing with a "was
        // not probed" reason.
        return probes.getOrDefault(id,
                BackendProbe.missing(id.displayName() + " was not probed"));
    }

    private static String label(MintBackendId id, BackendProbe probe) {
        return id.displayName() + (probe.version() == null ? "" : " " + probe.version());
    }
}
