/*
 * Immutable description of one generated preview asset, including its signed URL and when that URL
 * expires; from copies a GenerationAsset, taking the profile's external name and display name.
 */
package ke.ric.preview;

import java.net.URI;
import java.time.Instant;

import ke.ric.generation.GenerationAsset;

public record PreviewAsset(
        String assetId,
        String profile,
        String displayName,
        URI signedUrl,
        String sha256,
        Instant urlExpiresAt
) {
    public static PreviewAsset from(GenerationAsset asset) {
        return new PreviewAsset(
                asset.id(),
                asset.profile().externalName(),
                asset.profile().displayName(),
                asset.signedUrl(),
                asset.sha256(),
                asset.urlExpiresAt());
    }
}
