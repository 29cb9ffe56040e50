/*
 * Gives a reason to reject a replay, but returns an empty Optional whatever the flag is.
 */
package ke.ric.generation;

import java.util.Optional;

public final class GenerationReplayPolicy {
  private GenerationReplayPolicy() {}
  public static Optional<String> rejectionFor(boolean paidBeta) { return Optional.empty(); }
}
