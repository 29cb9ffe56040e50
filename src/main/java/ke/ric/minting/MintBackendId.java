package ke.ric.minting;

import java.util.Locale;

/** Supported runtime item-minting backends. */
public enum MintBackendId {
    /**
     * Each config value is lowercase with no underscores or hyphens, so parse can match normalized
     * input.
     */
    NEXO("nexo", "Nexo", "1.17-dev"),
    ITEMSADDER("itemsadder", "ItemsAdder", "4.0.16"),
    CRAFTENGINE("craftengine", "CraftEngine", "26.6");

    private final String configValue;
    private final String displayName;
    private final String certifiedVersion;

    MintBackendId(String configValue, String displayName, String certifiedVersion) {
        this.configValue = configValue;
        this.displayName = displayName;
        this.certifiedVersion = certifiedVersion;
    }

    /** @return the stable configuration value */
    public String configValue() {
        return configValue;
    }

    /** @return player-facing provider name */
    public String displayName() {
        return displayName;
    }

    /** @return the upstream version certified for this backend */
    public String certifiedVersion() {
        return certifiedVersion;
    }

    /** Parses a case-insensitive backend configuration value, ignoring underscores and hyphens. */
    public static MintBackendId parse(String value) {
        if (value == null) {
            throw new IllegalArgumentException("minting backend is required");
        }
        // Normalization example: "Items_Adder" becomes "itemsadder" and " craft-engine " becomes
        // "craftengine".
        String candidate = value.trim().toLowerCase(Locale.ROOT)
                .replace("_", "")
                .replace("-", "");
        for (MintBackendId id : values()) {
            if (id.configValue.equals(candidate)) {
                return id;
            }
        }
        // Blank or unrecognized input ends here. The message quotes the raw value, not the
        // normalized one.
        throw new IllegalArgumentException("Unknown minting backend '" + value + "'");
    }
}
