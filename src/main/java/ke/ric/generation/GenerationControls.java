/*
 * Validated set of image generation settings. Construction rejects any value outside the fixed
 * choices, and defaults() supplies a valid starting set.
 */
package ke.ric.generation;

import java.util.Set;

public record GenerationControls(int palette, String contentSize, String outline, String outlineWeight, String detail) {

  /**
   * These are the allowed values. The dialog lists the same choices, so adding one here needs a
   * matching option there.
   */
  private static final Set<Integer> PALETTES = Set.of(8, 12, 16);
  private static final Set<String> CONTENT_SIZES = Set.of("small", "medium", "large");
  private static final Set<String> OUTLINES = Set.of("none", "selective_local", "full_uniform", "full_local");
  private static final Set<String> OUTLINE_WEIGHTS = Set.of("light", "standard", "heavy");
  private static final Set<String> DETAILS = Set.of("simplify", "preserve");

  /**
   * Strings are compared exactly, so callers lowercase input first. A null string makes Set.of's
   * contains throw NullPointerException instead of the message.
   */
  public GenerationControls {

    require(PALETTES.contains(palette), "--palette must be 8, 12, or 16");

    require(CONTENT_SIZES.contains(contentSize), "--content-size must be small, medium, or large");

    require(
        OUTLINES.contains(outline), "--outline must be none, selective_local, full_uniform, or full_local");

    require(OUTLINE_WEIGHTS.contains(outlineWeight), "--outline-weight must be light, standard, or heavy");

    require(DETAILS.contains(detail), "--detail must be simplify or preserve");
  }

  public static GenerationControls defaults() {
    return new GenerationControls(12, "medium", "full_local", "standard", "simplify");
  }

  private static void require(boolean valid, String message) {
    if (!valid) {
      throw new IllegalArgumentException(message);
    }
  }
}
