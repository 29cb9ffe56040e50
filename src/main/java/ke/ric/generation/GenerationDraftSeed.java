/*
 * Holds the prompt, optional item behaviour and controls that start or refill a draft, and parses
 * them from command words. Non-flag words are joined with single spaces into the prompt. Each
 * control flag takes the next word, and --props takes all remaining words as behaviour.
 */
package ke.ric.generation;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public record GenerationDraftSeed(String prompt, String itemBehavior, GenerationControls controls) {

  public GenerationDraftSeed(String prompt, GenerationControls controls) {

    this(prompt, "", controls);
  }

  /**
   * Null texts become empty and null controls become the defaults; text is trimmed before the
   * 500-character checks.
   */
  public GenerationDraftSeed {

    prompt = prompt == null ? "" : prompt.trim();

    itemBehavior = itemBehavior == null ? "" : itemBehavior.trim();

    if (prompt.length() > 500) {

      throw new IllegalArgumentException("Prompt must be at most 500 characters");
    }
    if (itemBehavior.length() > 500) {

      throw new IllegalArgumentException("Item behaviour must be at most 500 characters");
    }
    if (controls == null) {

      controls = GenerationControls.defaults();
    }
  }

  /**
   * Example: ["a", "red", "--palette", "8", "sword", "-p", "glows"] yields prompt "a red sword",
   * palette 8 and behaviour "glows". A repeated flag overwrites its earlier value.
   */
  public static GenerationDraftSeed parse(List<String> arguments) {

    var defaults = GenerationControls.defaults();
    int palette = defaults.palette();
    String contentSize = defaults.contentSize();
    String outline = defaults.outline();
    String outlineWeight = defaults.outlineWeight();
    String detail = defaults.detail();
    var prompt = new ArrayList<String>();
    String itemBehavior = "";

    for (int index = 0; index < arguments.size(); index++) {

      String argument = arguments.get(index);
      switch (argument) {
        // The pre-increment makes the flag's value skip the next loop iteration, and a missing
        // value throws through value.
        case "--palette" -> palette = parsePalette(value(arguments, ++index, argument));
        // Lowercasing lets "--outline FULL_LOCAL" match; the validation itself happens in
        // GenerationControls.
        case "--content-size" ->
          contentSize = value(arguments, ++index, argument).toLowerCase(Locale.ROOT);
        case "--outline" -> outline = value(arguments, ++index, argument).toLowerCase(Locale.ROOT);
        case "--outline-weight" ->
          outlineWeight = value(arguments, ++index, argument).toLowerCase(Locale.ROOT);
        case "--detail" -> detail = value(arguments, ++index, argument).toLowerCase(Locale.ROOT);
        case "--props", "-p" -> {
          // --props with nothing after it is rejected instead of producing empty behaviour.
          if (index + 1 >= arguments.size()) {
            throw new IllegalArgumentException("--props requires a behaviour description");
          }
          itemBehavior = String.join(" ", arguments.subList(index + 1, arguments.size())).trim();
          index = arguments.size();
        }
        default -> {
          // Only double-dash words are checked, so single-dash words other than -p become prompt
          // text.
          if (argument.startsWith("--")) {

            throw new IllegalArgumentException("Unknown generation flag: " + argument);
          }
          prompt.add(argument);
        }
      }
    }

    return new GenerationDraftSeed(String.join(" ", prompt), itemBehavior,
        new GenerationControls(palette, contentSize, outline, outlineWeight, detail));
  }

  private static String value(List<String> arguments, int index, String flag) {

    if (index >= arguments.size()) {

      throw new IllegalArgumentException(flag + " requires a value");
    }
    return arguments.get(index);
  }

  /**
   * Non-numeric input gets the same message as an unsupported number, which GenerationControls
   * rejects.
   */
  private static int parsePalette(String value) {

    try {
      return Integer.parseInt(value);
    } catch (NumberFormatException exception) {

      throw new IllegalArgumentException("--palette must be 8, 12, or 16");
    }
  }
}
