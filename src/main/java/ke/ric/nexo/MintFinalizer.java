/*
 * Hands over a minted item and removes its preview, but only for an INSTALLED result.
 */
package ke.ric.nexo;

public final class MintFinalizer {
    private MintFinalizer() {}

    public interface Inventory {
        boolean giveVerifiedItem(String itemId);
        void consumePreview();
    }

    public static boolean finish(MintResult result, Inventory inventory) {
        if (result == null || result.status() != MintResult.Status.INSTALLED) return false;
        // Giving comes first, so a refused give leaves the preview in place.
        if (!inventory.giveVerifiedItem(result.itemId())) return false;
        inventory.consumePreview();
        return true;
    }
}
