/*
 * Validates a pairing code, claims it through the gateway and saves the returned secret. It also
 * clears the secret when the credential is rejected. Saving the secret, clearing it and logging
 * run on the supplied executor. The three-argument constructor uses an executor that runs each
 * task inline on the calling thread.
 */
package ke.ric.pairing;

import java.util.Locale;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.Executor;
import java.util.logging.Logger;

public final class ServerPairingService {
  private final PairingGateway gateway;
  private final ServerCredentialStore credentials;
  private final Logger logger;
  private final Executor executor;

  public ServerPairingService(
      PairingGateway gateway, ServerCredentialStore credentials, Logger logger) {
    // With Runnable::run, the save runs on whichever thread completes the gateway stage.
    this(gateway, credentials, logger, Runnable::run);
  }

  public ServerPairingService(
      PairingGateway gateway,
      ServerCredentialStore credentials,
      Logger logger,
      Executor executor) {
    this.gateway = gateway;
    this.credentials = credentials;
    this.logger = logger;
    this.executor = executor;
  }

  public CompletionStage<PairingResult> claim(String pairingCode) {
    // Example: " abcd2345 " becomes "ABCD2345"; null becomes empty and fails the check below.
    String normalized = pairingCode == null ? "" : pairingCode.trim().toUpperCase(Locale.ROOT);
    if (!normalized.matches("[ABCDEFGHJKLMNPQRSTUVWXYZ23456789]{8}")) {
      throw new IllegalArgumentException(
          "Pairing code must be eight letters or digits from the dashboard");
    }
    return gateway
        .claim(normalized)
        .thenApplyAsync(
            result -> {
              credentials.saveSecret(result.serverSecret());
              logger.info("Conjure server pairing completed");
              return result;
            },
            executor);
  }

  public void handleCredentialRejected() {
    executor.execute(
        () -> {
          credentials.clearSecret();
          logger.warning("Conjure server credential was revoked or rotated; pair this server again");
        });
  }

  public void handleCredentialRejected(long credentialVersion) {
    executor.execute(
        () -> {
          // Leaves the version check to the store; the interface default clears regardless of
          // version.
          credentials.clearSecretIfVersion(credentialVersion);
          logger.warning("Conjure server credential was revoked or rotated; pair this server again");
        });
  }
}
