/*
 * Reads and validates minting configuration into a record whose constructor normalizes the backend
 * name and copies the priority list. The backend order defaults to Nexo, ItemsAdder, CraftEngine
 * when no priority is configured.
 */
package ke.ric.minting;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import org.bukkit.configuration.ConfigurationSection;

/** Validated configurable minting settings retained separately from live backend availability. */
public record MintingSettings(String backend, List<MintBackendId> priority, boolean automaticApply) {
    private static final List<MintBackendId> DEFAULT_PRIORITY = List.of(
            MintBackendId.NEXO,
            MintBackendId.ITEMSADDER,
            MintBackendId.CRAFTENGINE);

    public MintingSettings {
        // The backend is stored trimmed and lowercased, or as "auto" when it is null or blank.
        backend = backend == null || backend.isBlank() ? "auto" : backend.trim().toLowerCase();
        // Copying gives an unmodifiable list that the caller's list can no longer change.
        priority = List.copyOf(priority);
    }

    public static MintingSettings from(ConfigurationSection config) {
        if (config == null) {
            throw new IllegalArgumentException("configuration is required");
        }
        String backend = config.getString("minting.backend", "auto");
        List<String> configuredPriority = config.getStringList("minting.priority");
        // An empty or absent minting.priority uses the default order rather than failing.
        List<MintBackendId> priority = configuredPriority.isEmpty()
                ? DEFAULT_PRIORITY : parsePriority(configuredPriority);
        // The minting.automatic-apply key wins when present; otherwise the nexo.automatic-apply
        // key is used, defaulting to true.
        boolean automaticApply = config.contains("minting.automatic-apply")
                ? config.getBoolean("minting.automatic-apply")
                : config.getBoolean("nexo.automatic-apply", true);
        return new MintingSettings(backend, priority, automaticApply);
    }

    private static List<MintBackendId> parsePriority(List<String> values) {
        EnumSet<MintBackendId> seen = EnumSet.noneOf(MintBackendId.class);
        ArrayList<MintBackendId> parsed = new ArrayList<>();
        for (String value : values) {
            // Each entry must parse, and a bad name throws IllegalArgumentException, which
            // initialize reports as invalid configuration.
            MintBackendId id = MintBackendId.parse(value);
            // A repeated backend, for example ["nexo", "nexo"], fails on the second entry.
            if (!seen.add(id)) {
                throw new IllegalArgumentException(
                        "Duplicate minting priority entry '" + value + "'");
            }
            parsed.add(id);
        }
        if (parsed.isEmpty()) {
            throw new IllegalArgumentException("minting.priority cannot be empty");
        }
        return parsed;
    }
}
