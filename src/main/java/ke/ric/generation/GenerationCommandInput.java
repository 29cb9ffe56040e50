/*
 * Parses the generation command's arguments into an interface mode, debug and mock flags, and a
 * draft seed. Mode, debug and mock flags are consumed here. Every other word is forwarded in order
 * to GenerationDraftSeed.parse, which reads the prompt, controls and behaviour.
 */
package ke.ric.generation;

import java.util.ArrayList;
import java.util.List;

public record GenerationCommandInput(
    GenerationUiMode mode, boolean debug, boolean mock, GenerationDraftSeed seed) {

  public static GenerationCommandInput parse(List<String> arguments) {

    GenerationUiMode mode = GenerationUiMode.DIRECT;
    boolean debug = false;
    boolean mock = false;
    ArrayList<String> seedArguments = new ArrayList<>();

    for (int index = 0; index < arguments.size(); index++) {

      String argument = arguments.get(index);
      switch (argument) {
        // Book and dialog are mutually exclusive, but repeating the same one is allowed.
        case "--book", "-b" -> {

          if (mode == GenerationUiMode.DIALOG) {

            throw conflict();
          }
          mode = GenerationUiMode.BOOK;
        }
        case "--dialog" -> {

          if (mode == GenerationUiMode.BOOK) {

            throw conflict();
          }
          mode = GenerationUiMode.DIALOG;
        }
        case "--debug", "-d" ->
          debug = true;
        case "--mock", "-m" ->
          mock = true;
        // Everything after --props belongs to the behaviour text, so it is forwarded untouched and
        // scanning stops; a later --book there is not treated as a mode flag.
        case "--props", "-p" -> {

          seedArguments.add(argument);
          seedArguments.addAll(arguments.subList(index + 1, arguments.size()));
          index = arguments.size();
        }
        // Removed flags fail before any draft is built, with a message saying no credit was spent.
        case "--style", "-s", "--size", "--shading" ->
          throw new IllegalArgumentException(
              argument + " is no longer supported; no generation credit was used.");
        default ->
          seedArguments.add(argument);
      }
    }

    GenerationDraftSeed seed = GenerationDraftSeed.parse(seedArguments);
    // With no prompt and no explicit interface, the mode falls back to dialog so the player can
    // type one.
    if (mode == GenerationUiMode.DIRECT && seed.prompt().isBlank()) {

      mode = GenerationUiMode.DIALOG;
    }
    return new GenerationCommandInput(mode, debug, mock, seed);
  }

  public boolean book() {
    return mode == GenerationUiMode.BOOK;
  }

  public boolean dialog() {
    return mode == GenerationUiMode.DIALOG;
  }

  public GenerationInput input() {

    return new GenerationInput(seed.prompt(), seed.itemBehavior(), seed.controls());
  }

  private static IllegalArgumentException conflict() {

    return new IllegalArgumentException("Choose only one generation interface: --book or --dialog.");
  }
}
