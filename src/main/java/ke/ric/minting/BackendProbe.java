/*
 * Records the result of probing a backend, and its compact constructor rejects contradictory
 * states. A backend counts as usable only when it is both installed and compatible. The three
 * factories build the states of compatible, installed but incompatible, and missing.
 */
package ke.ric.minting;

/** Runtime capability gate. Presence alone is insufficient; only compatible means usable. */
public record BackendProbe(boolean installed,
                           boolean compatible,
                           String version,
                           String reason) {

    public BackendProbe {
        // A backend cannot be compatible without being installed.
        if (compatible && !installed) {
            throw new IllegalArgumentException("a compatible backend must be installed");
        }
        // Any unusable backend must carry a non-blank explanation, while a compatible one may pass
        // a null reason.
        if (!compatible && (reason == null || reason.isBlank())) {
            throw new IllegalArgumentException("an unavailable backend requires a reason");
        }
    }

    public static BackendProbe compatible(String version) {
        return new BackendProbe(true, true, normalizeVersion(version), null);
    }

    public static BackendProbe incompatible(String version, String reason) {
        return new BackendProbe(true, false, normalizeVersion(version), reason);
    }

    public static BackendProbe missing(String reason) {
        // Missing backends keep a null version because normalization is never applied to it.
        return new BackendProbe(false, false, null, reason);
    }

    public boolean available() { return installed && compatible; }

    /**
     * A null or blank version becomes "unknown", and any other version is trimmed, so " 2.1 "
     * becomes "2.1".
     */
    private static String normalizeVersion(String version) {
        return version == null || version.isBlank() ? "unknown" : version.trim();
    }
}
