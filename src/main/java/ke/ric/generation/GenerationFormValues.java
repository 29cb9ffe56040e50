/*
 * Turns submitted form fields into a draft seed, checking text lengths and falling back to default
 * controls for absent fields.
 */
package ke.ric.generation;

import java.util.Map;

public final class GenerationFormValues {
  private GenerationFormValues() {}

  public static GenerationDraftSeed parse(Map<String, String> values) {
    GenerationControls defaults = GenerationControls.defaults();
    // A missing prompt becomes empty and is rejected below. The 500 limit applies after trimming,
    // so surrounding spaces do not count.
    String prompt = values.getOrDefault("prompt", "").trim();
    if (prompt.isEmpty()) throw new IllegalArgumentException("Prompt must not be empty");
    if (prompt.length() > 500) throw new IllegalArgumentException("Prompt must be at most 500 characters");
    int palette;
    try {
      // A missing palette uses the default. Text that is not an integer, such as "twelve", is
      // reported as IllegalArgumentException instead of NumberFormatException.
      palette = Integer.parseInt(values.getOrDefault("palette", Integer.toString(defaults.palette())));
    } catch (NumberFormatException exception) {
      throw new IllegalArgumentException("Palette must be 8, 12, or 16");
    }
    String itemBehavior = values.getOrDefault("item_behavior", "").trim();
    if (itemBehavior.length() > 500) throw new IllegalArgumentException("Item behaviour must be at most 500 characters");
    // The other controls are passed through as given, or their defaults when absent.
    return new GenerationDraftSeed(prompt, itemBehavior, new GenerationControls(
        palette,
        values.getOrDefault("content_size", defaults.contentSize()),
        values.getOrDefault("outline", defaults.outline()),
        values.getOrDefault("outline_weight", defaults.outlineWeight()),
        values.getOrDefault("detail", defaults.detail())));
  }
}
