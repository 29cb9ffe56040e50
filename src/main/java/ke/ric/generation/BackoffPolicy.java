/*
 * Computes a retry delay that doubles per attempt from the initial delay, capped at the maximum,
 * and raised by any larger server hint.
 */
package ke.ric.generation;

public record BackoffPolicy(long initialMillis, long maximumMillis) {
  public BackoffPolicy {

    if (initialMillis <= 0 || maximumMillis < initialMillis) {

      throw new IllegalArgumentException("invalid backoff bounds");
    }
  }

  public long delayMillis(int attempt, long serverHintMillis) {
    long exponential = initialMillis;

    for (int index = 0; index < attempt && exponential < maximumMillis; index++) {
      exponential = Math.min(maximumMillis, exponential * 2);
    }
    // Example: initial 100, max 1000, attempt 2 gives 400; hint 700 gives 700, hint 5000 gives
    // 1000, and a negative hint counts as 0.
    return Math.min(maximumMillis, Math.max(exponential, Math.max(0, serverHintMillis)));
  }
}
