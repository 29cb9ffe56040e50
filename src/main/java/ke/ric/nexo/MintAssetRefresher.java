/*
 * Finds the exact preview asset a mint refers to, throwing IllegalStateException unless the
 * generation is COMPLETE and some asset matches.
 */
package ke.ric.nexo;

import ke.ric.generation.GenerationAsset;
import ke.ric.generation.GenerationJobStatus;
import ke.ric.generation.GenerationStatus;

public final class MintAssetRefresher {
    private MintAssetRefresher() {}

    public static GenerationAsset resolve(GenerationStatus status, String exactAssetId, String exactProfile) {
        if (status.status() != GenerationJobStatus.COMPLETE) throw new IllegalStateException("generation is not complete");
        // Both the id and the profile's external name must match exactly; if several assets match,
        // the first in list order wins.
        return status.assets().stream()
                .filter(asset -> asset.id().equals(exactAssetId)
                        && asset.profile().externalName().equals(exactProfile))
                .findFirst()
                .orElseThrow(() -> new IllegalStateException("the exact preview asset is no longer available"));
    }
}
