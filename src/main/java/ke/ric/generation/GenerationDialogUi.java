/*
 * Shows a Paper dialog form for editing a generation draft and turns the player's button clicks
 * into Handler calls. open builds text inputs for prompt and behaviour, plus one single-choice
 * input per control preselected from the draft. Generate reads every field back by key and parses
 * them through GenerationFormValues, then calls submit, or invalid with the parse message; Cancel
 * calls cancel. The caller owns the draft state and decides what each outcome does.
 */
package ke.ric.generation;

import io.papermc.paper.dialog.Dialog;
import io.papermc.paper.dialog.DialogResponseView;
import io.papermc.paper.registry.data.dialog.ActionButton;
import io.papermc.paper.registry.data.dialog.DialogBase;
import io.papermc.paper.registry.data.dialog.action.DialogAction;
import io.papermc.paper.registry.data.dialog.body.DialogBody;
import io.papermc.paper.registry.data.dialog.input.DialogInput;
import io.papermc.paper.registry.data.dialog.input.SingleOptionDialogInput;
import io.papermc.paper.registry.data.dialog.input.TextDialogInput;
import io.papermc.paper.registry.data.dialog.type.DialogType;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickCallback;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.entity.Player;

public final class GenerationDialogUi {

  /**
   * Callbacks run from the dialog's click handlers; each receives the responding player and the
   * draft id captured when the form was opened.
   */
  public interface Handler {
    void submit(Player player, String draftId, GenerationDraftSeed seed);

    void cancel(Player player, String draftId);

    void invalid(Player player, String draftId, String message);
  }

  /**
   * Returns false instead of throwing when building or showing the dialog fails, so the caller can
   * react.
   */
  public boolean open(Player player, GenerationDraft draft, String error, Handler handler) {

    try {
      var controls = draft.controls();
      // Input keys must equal those read back in parse, or required reports an incomplete form.
      List<DialogInput> inputs = List.of(
          DialogInput.text("prompt", Component.text("Describe your Minecraft item"))
              .width(420)
              .initial(draft.prompt())
              .maxLength(500)
              .multiline(TextDialogInput.MultilineOptions.create(8, 120))
              .build(),
          DialogInput.text("item_behavior", Component.text("Item behaviour (optional)"))
              .width(420)
              .initial(draft.itemBehavior())
              .maxLength(500)
              .multiline(TextDialogInput.MultilineOptions.create(4, 70))
              .build(),
          option("palette", "Palette colours", List.of("8", "12", "16"),
              Integer.toString(controls.palette())),
          option("content_size", "Content size", List.of("small", "medium", "large"),
              controls.contentSize()),
          option("outline", "Outline", List.of("none", "selective_local", "full_uniform", "full_local"),
              controls.outline()),
          option("outline_weight", "Outline weight", List.of("light", "standard", "heavy"),
              controls.outlineWeight()),
          option("detail", "Detail", List.of("simplify", "preserve"), controls.detail()));

      // Each callback can fire once and expires after 30 minutes; both buttons share these
      // options.
      var options = ClickCallback.Options.builder()
          .uses(1)
          .lifetime(Duration.ofMinutes(30))
          .build();
      var generate = ActionButton.create(
          Component.text("Generate four styles"),
          Component.text("Uses one generation credit"),
          210,
          DialogAction.customClick((response, audience) -> {
            // Clicks from non-player audiences are ignored.
            if (audience instanceof Player responding) {

              try {
                handler.submit(responding, draft.id(), parse(response));
              } catch (IllegalArgumentException exception) {

                handler.invalid(responding, draft.id(), exception.getMessage());
              }
            }
          }, options));
      var cancel = ActionButton.create(Component.text("Cancel"), null, 100,
          DialogAction.customClick((ignored, audience) -> {
            if (audience instanceof Player responding) {

              handler.cancel(responding, draft.id());
            }
          }, options));

      // A null or blank error shows which styles one credit includes; otherwise the error replaces
      // that text in red.
      List<DialogBody> body = error == null || error.isBlank()
          ? List.<DialogBody>of(DialogBody.plainMessage(
              Component.text("One credit creates Vanilla, Farmer's Delight, Farm & Charm, and Hybrid."),
              420))
          : List.of(DialogBody.plainMessage(Component.text(error, NamedTextColor.RED), 420));

      // Escape closes the dialog, the game is not paused, and the dialog closes after either
      // button.
      Dialog dialog = Dialog.create(builder -> builder.empty()
          .base(DialogBase.builder(Component.text("Create with Conjure"))
              .canCloseWithEscape(true)
              .pause(false)
              .afterAction(DialogBase.DialogAfterAction.CLOSE)
              .body(body)
              .inputs(inputs)
              .build())
          .type(DialogType.confirmation(generate, cancel)));
      player.showDialog(dialog);
      return true;
    } catch (LinkageError | RuntimeException exception) {

      return false;
    }
  }

  /**
   * Builds a 220-wide choice in which the entry equal to the current value starts selected; if
   * none matches, no entry is marked.
   */
  private static SingleOptionDialogInput option(
      String key, String label, List<String> values, String selected) {

    var entries = values.stream()
        .map(value -> SingleOptionDialogInput.OptionEntry
            .create(value, Component.text(display(value)), value.equals(selected)))
        .toList();
    return DialogInput.singleOption(key, Component.text(label), entries).width(220).build();
  }

  /**
   * Example: "selective_local" becomes "Selective local".
   */
  private static String display(String value) {

    var readable = value.replace('_', ' ');
    return Character.toUpperCase(readable.charAt(0)) + readable.substring(1);
  }

  /**
   * Collects all seven fields into a map for GenerationFormValues.parse. Map.of also throws on a
   * null value, but required rejects that first.
   */
  private static GenerationDraftSeed parse(DialogResponseView response) {

    return GenerationFormValues.parse(Map.of(
        "prompt", required(response, "prompt"),
        "item_behavior", required(response, "item_behavior"),
        "palette", required(response, "palette"),
        "content_size", required(response, "content_size"),
        "outline", required(response, "outline"),
        "outline_weight", required(response, "outline_weight"),
        "detail", required(response, "detail")));
  }

  /**
   * A missing field raises IllegalArgumentException, which the Generate callback turns into an
   * invalid call.
   */
  private static String required(DialogResponseView response, String key) {

    String value = response.getText(key);
    if (value == null) {

      throw new IllegalArgumentException("The generation form was incomplete. Please try again.");
    }
    return value;
  }
}
