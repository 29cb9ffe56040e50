/*
 * Contract for reloading a backend, checking an item's owner and payload keys, and reading a load
 * token.
 */
package ke.ric.minting;

import java.util.concurrent.CompletionStage;

public interface MintRuntime {
    CompletionStage<Void> reloadAndAwaitReady();
    MintItemVerification verifyItem(String itemId, String ownerKey, String payloadKey);
    String loadToken();
}
