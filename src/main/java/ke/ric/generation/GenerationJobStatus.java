/*
 * Job states reported by polling, parsed without regard to case.
 */
package ke.ric.generation;

import java.util.Locale;

public enum GenerationJobStatus {
  QUEUED, PROMPTING, IMAGE_SUBMITTED, POSTPROCESSING, CLEANUP_PENDING, RELEASE_PENDING, COMPLETE, FAILED, CANCELLED;

  public static GenerationJobStatus parse(String value) {
    try {
      // Locale.ROOT keeps upper-casing independent of the default locale. Null input also ends as
      // IllegalArgumentException.
      return GenerationJobStatus.valueOf(value.toUpperCase(Locale.ROOT));
    } catch (RuntimeException exception) {
      throw new IllegalArgumentException("Unknown generation status: " + value);
    }
  }

  public boolean terminal() {
    // Also true for CLEANUP_PENDING and RELEASE_PENDING, which end polling just like the final
    // states do.
    return this == CLEANUP_PENDING || this == RELEASE_PENDING || this == COMPLETE || this == FAILED || this == CANCELLED;
  }
}
