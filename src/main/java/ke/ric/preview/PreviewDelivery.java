package ke.ric.preview;

import java.util.UUID;

/**
 * Inventory side of delivery. PreviewService decides what is given and when.
 */
public interface PreviewDelivery {
    boolean isOnline(UUID playerId);

    /**
     * Whether the player's inventory already holds a map carrying this asset.
     */
    default boolean alreadyDelivered(UUID playerId, PreviewAsset asset) {
        return false;
    }

    /**
     * Gives the asset as a filled map. Returns false when nothing was given.
     */
    boolean tryGive(UUID playerId, PreviewBundle bundle, PreviewAsset asset);
}
