/*
 * Builds the four pages of a written-book review for a generation draft: the prompt, the current
 * settings, the requested item behaviour, and clickable actions. Every clickable element runs a
 * "/cj draft ..." command carrying the draft id, so each change is applied by whatever handles
 * those commands, not by this class.
 */
package ke.ric.generation;

import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

public final class GenerationBookReview {

  private GenerationBookReview() {
  }

  /**
   * The prompt page advertises pages 2 to 4 as settings, behaviour and actions, which matches the
   * list order returned below; reordering either one breaks that guide.
   */
  public static List<Component> pages(GenerationDraft draft) {

    Component promptPage = Component.text(
            "Conjure Prompt\n\n", NamedTextColor.DARK_PURPLE)
        .decorate(TextDecoration.BOLD)
        .append(Component.text(draft.prompt(), NamedTextColor.BLACK))
        .append(Component.text(
            "\n\nPage 2: settings\nPage 3: behaviour\nPage 4: actions", NamedTextColor.DARK_GRAY));

    GenerationControls controls = draft.controls();
    // Each row sends its key (palette, content_size, outline, outline_weight, detail), the same
    // names the dialog form uses for these fields.
    Component controlsPage = Component.text(
            "Generation Settings\n\n", NamedTextColor.DARK_PURPLE)
        .decorate(TextDecoration.BOLD)
        .append(control(draft.id(), "Palette", "palette",
            Integer.toString(controls.palette())))
        .append(control(draft.id(), "Content size", "content_size", controls.contentSize()))
        .append(control(draft.id(), "Outline", "outline", controls.outline()))
        .append(control(draft.id(), "Weight", "outline_weight", controls.outlineWeight()))
        .append(control(draft.id(), "Detail", "detail", controls.detail()))
        .append(Component.text(
            "\nClick a value to cycle it.", NamedTextColor.DARK_GRAY));

    // The behaviour button label switches between add and edit depending on whether the draft
    // already has behaviour text. All four actions address the draft by id.
    Component actions = Component.text(
            "Ready to generate?\n\n", NamedTextColor.DARK_PURPLE)
        .decorate(TextDecoration.BOLD)
        .append(action("[ Generate ]", "/cj draft submit " + draft.id(), NamedTextColor.DARK_GREEN))
        .append(Component.text("\n\n"))
        .append(action("[ Edit ]", "/cj draft edit " + draft.id(), NamedTextColor.DARK_AQUA))
        .append(Component.text("\n\n"))
        .append(action(
            draft.itemBehavior().isBlank() ? "[ Add behaviour ]" : "[ Edit behaviour ]",
            "/cj draft edit_behavior " + draft.id(), NamedTextColor.BLUE))
        .append(Component.text("\n\n"))
        .append(action("[ Cancel ]", "/cj draft cancel " + draft.id(), NamedTextColor.DARK_RED))
        .append(Component.text(
            "\n\nOne credit creates all four styles.", NamedTextColor.DARK_GRAY));
    // A blank behaviour shows a grey placeholder instead of empty text.
    Component behaviourPage = Component.text(
            "Item behaviour\n\n", NamedTextColor.DARK_PURPLE)
        .decorate(TextDecoration.BOLD)
        .append(Component.text(
            draft.itemBehavior().isBlank()
                ? "None requested. The item will be basic."
                : draft.itemBehavior(),
            draft.itemBehavior().isBlank()
                ? NamedTextColor.DARK_GRAY
                : NamedTextColor.BLACK));

    return List.of(promptPage, controlsPage, behaviourPage, actions);
  }

  /**
   * Renders "Label: < value >"; clicking it sends "/cj draft cycle <id> <key> 1", and the trailing
   * argument is always 1.
   */
  private static Component control(String id, String label, String key, String value) {

    return Component.text(label + ": ", NamedTextColor.DARK_GRAY)
        .append(action(
            "< " + value + " >", "/cj draft cycle " + id + " " + key + " 1",
            NamedTextColor.DARK_BLUE))
        .append(Component.newline());
  }

  /**
   * Produces bold, coloured text that runs the given command as the clicking player.
   */
  private static Component action(String label, String command, NamedTextColor color) {

    return Component.text(label, color)
        .decorate(TextDecoration.BOLD)
        .clickEvent(ClickEvent.runCommand(command));
  }
}
