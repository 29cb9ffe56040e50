/*
 * Maps a generation error for a player to a disposition. An INVALID_SERVER_SECRET code carrying
 * the current credential version clears that version, notifies the player and pauses; the same
 * code with any other version only retries. Other API errors below status 500 abandon, and
 * everything else, including non-API errors, retries.
 */
package ke.ric.pairing;

import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.LongConsumer;
import java.util.function.LongSupplier;

import ke.ric.client.ConjureClient;
import ke.ric.generation.GenerationService;

public final class CredentialFailurePolicy {
  private final LongSupplier currentVersion;
  private final LongConsumer clearVersion;
  private final Consumer<UUID> notifier;

  public CredentialFailurePolicy(
      LongSupplier currentVersion, LongConsumer clearVersion, Consumer<UUID> notifier) {
    this.currentVersion = currentVersion;
    this.clearVersion = clearVersion;
    this.notifier = notifier;
  }

  public GenerationService.ErrorDisposition classify(UUID playerId, Throwable error) {
    if (error instanceof ConjureClient.ApiException apiError
        && "INVALID_SERVER_SECRET".equals(apiError.code())) {
      // Example: error version 3 while current is 4 returns RETRY with no clear or notification.
      if (apiError.credentialVersion() != currentVersion.getAsLong()) {
        return GenerationService.ErrorDisposition.RETRY;
      }
      clearVersion.accept(apiError.credentialVersion());
      notifier.accept(playerId);
      return GenerationService.ErrorDisposition.PAUSE;
    }
    if (error instanceof ConjureClient.ApiException apiError && apiError.statusCode() < 500) {
      return GenerationService.ErrorDisposition.ABANDON;
    }
    return GenerationService.ErrorDisposition.RETRY;
  }
}
