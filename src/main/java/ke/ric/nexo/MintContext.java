/*
 * Carries the inputs for one mint request, rejecting missing identifiers or texture bytes on
 * construction and holding its own copy of the PNG bytes.
 */
package ke.ric.nexo;

import java.util.Arrays;

public record MintContext(
        String requestedName,
        String generationId,
        String assetId,
        String prompt,
        String capabilityWarning,
        byte[] texturePng
) {
    /**
     * Leaves capabilityWarning null, which skips the warning checks.
     */
    public MintContext(String requestedName, String generationId, String assetId, String prompt,
            byte[] texturePng) {
        this(requestedName, generationId, assetId, prompt, null, texturePng);
    }

    public MintContext {
        // prompt may be null and requestedName may be blank; the blank check applies only to
        // generationId and assetId.
        if (requestedName == null || generationId == null || assetId == null || texturePng == null) {
            throw new IllegalArgumentException("mint context fields are required");
        }
        if (generationId.isBlank() || assetId.isBlank()) {
            throw new IllegalArgumentException("generationId and assetId must not be blank");
        }
        // Copying here and in the accessor keeps later writes to the caller's array from reaching
        // the record.
        texturePng = Arrays.copyOf(texturePng, texturePng.length);
        if (capabilityWarning != null) {
            capabilityWarning = capabilityWarning.trim();
            // The trimmed warning is stored, so "  hot  " becomes "hot"; a whitespace-only warning
            // or one over 500 characters is rejected.
            if (capabilityWarning.isEmpty() || capabilityWarning.length() > 500) {
                throw new IllegalArgumentException("capability warning is invalid");
            }
        }
    }

    public byte[] texturePng() {
        return Arrays.copyOf(texturePng, texturePng.length);
    }
}
