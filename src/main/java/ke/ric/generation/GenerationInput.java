/*
 * Validated generation text and controls, built directly or from command arguments.
 */
package ke.ric.generation;

import java.util.List;

public record GenerationInput(String prompt, String itemBehavior, GenerationControls controls) {
  public GenerationInput(String prompt, GenerationControls controls) { this(prompt, "", controls); }

  /**
   * Null text becomes empty and both fields are trimmed before the length checks, so a prompt of
   * only whitespace is rejected as empty.
   */
  public GenerationInput {
    prompt = prompt == null ? "" : prompt.trim();
    itemBehavior = itemBehavior == null ? "" : itemBehavior.trim();
    if (prompt.isEmpty()) throw new IllegalArgumentException("Prompt must not be empty");
    if (prompt.length() > 500) throw new IllegalArgumentException("Prompt must be at most 500 characters");
    if (itemBehavior.length() > 500) throw new IllegalArgumentException("Item behaviour must be at most 500 characters");
  }

  public static GenerationInput parse(List<String> arguments) {
    // Arguments are parsed into a seed first, then the seed's values pass through this record's
    // checks again.
    GenerationDraftSeed seed = GenerationDraftSeed.parse(arguments);
    return new GenerationInput(seed.prompt(), seed.itemBehavior(), seed.controls());
  }
}
