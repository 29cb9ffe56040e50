package ke.ric.minting;

import java.util.Optional;

/**
 * Outcome of choosing an item-minting provider.
 *
 * @param backend the selected provider, or {@code null} when none was selected
 * @param message a non-blank result message
 * @param warningText an optional warning, or {@code null}
 */
public record MintBackendSelection(
        MintBackendId backend,
        String message,
        String warningText) {
    /** Creates a validated selection result. */
    public MintBackendSelection {
        // A message is required even when no backend was selected. Backend and warning may both be
        // null.
        if (message == null || message.isBlank()) {
            throw new IllegalArgumentException("selection message is required");
        }
    }

    /** @return the selected provider, if any */
    public Optional<MintBackendId> selected() {
        return Optional.ofNullable(backend);
    }

    /** @return the warning, if any */
    public Optional<String> warning() {
        return Optional.ofNullable(warningText);
    }
}
