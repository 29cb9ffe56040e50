/*
 * Contract for reloading items, verifying one rendered item, and reading the load token.
 */
package ke.ric.nexo;

import java.util.concurrent.CompletionStage;

public interface NexoRuntime {
  CompletionStage<Void> reloadAndAwaitItemsLoaded();

  RuntimeItemVerification verifyItem(String itemId, String ownerKey, String payloadKey);

  String loadToken();
}
