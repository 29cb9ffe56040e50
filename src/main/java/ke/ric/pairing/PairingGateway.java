/*
 * Asynchronous claim of a pairing code, yielding a PairingResult.
 */
package ke.ric.pairing;

import java.util.concurrent.CompletionStage;

@FunctionalInterface
public interface PairingGateway {
  CompletionStage<PairingResult> claim(String pairingCode);
}
