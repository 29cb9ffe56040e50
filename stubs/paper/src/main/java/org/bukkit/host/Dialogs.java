// Stand-in for the Paper API (in-memory host): shows a dialog as text and presses its buttons.
package org.bukkit.host;

import io.papermc.paper.dialog.Dialog;
import io.papermc.paper.dialog.DialogResponseView;
import io.papermc.paper.registry.data.dialog.ActionButton;
import io.papermc.paper.registry.data.dialog.action.DialogAction;
import io.papermc.paper.registry.data.dialog.body.DialogBody;
import io.papermc.paper.registry.data.dialog.input.DialogInput;
import io.papermc.paper.registry.data.dialog.input.SingleOptionDialogInput;
import io.papermc.paper.registry.data.dialog.input.TextDialogInput;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

/** What a client does with a dialog: read it, fill its inputs and press a button. */
public final class Dialogs {
    private Dialogs() {
    }

    private static String plain(Component component) {
        return component == null ? "" : PlainTextComponentSerializer.plainText().serialize(component);
    }

    /** The dialog's buttons, in their order on screen. */
    public static List<ActionButton> buttons(Dialog dialog) {
        return dialog.type().buttons();
    }

    /** The value each input starts with: a text field's initial text, the initially selected option's id. */
    public static Map<String, String> initialValues(Dialog dialog) {
        Map<String, String> values = new LinkedHashMap<>();
        for (DialogInput input : dialog.base().inputs()) {
            if (input instanceof TextDialogInput text) {
                values.put(text.key(), text.initial() == null ? "" : text.initial());
            } else if (input instanceof SingleOptionDialogInput option) {
                values.put(option.key(), option.initialEntry().id());
            }
        }
        return values;
    }

    /** The dialog as plain text: title, body, each input with key, label and value, numbered buttons. */
    public static String describe(Dialog dialog) {
        StringBuilder text = new StringBuilder("== ").append(plain(dialog.base().title())).append(" ==\n");
        for (DialogBody body : dialog.base().body()) {
            if (body instanceof DialogBody.PlainMessageDialogBody message) {
                text.append(plain(message.contents())).append('\n');
            }
        }
        for (DialogInput input : dialog.base().inputs()) {
            text.append("  [").append(input.key()).append("] ").append(plain(input.label()));
            if (input instanceof TextDialogInput field) {
                text.append(" (text, max ").append(field.maxLength()).append(field.multiline() == null ? "" : ", multiline")
                        .append("): \"").append(field.initial() == null ? "" : field.initial()).append('"');
            } else if (input instanceof SingleOptionDialogInput option) {
                text.append(":");
                for (SingleOptionDialogInput.OptionEntry entry : option.entries()) {
                    text.append(' ').append(entry == option.initialEntry() ? "*" : "").append(entry.id());
                }
            }
            text.append('\n');
        }
        List<ActionButton> buttons = buttons(dialog);
        for (int index = 0; index < buttons.size(); index++) {
            ActionButton button = buttons.get(index);
            text.append("  (").append(index + 1).append(") ").append(plain(button.label()));
            if (button.tooltip() != null) {
                text.append(" - ").append(plain(button.tooltip()));
            }
            text.append('\n');
        }
        return text.toString();
    }

    /**
     * Presses button number {@code button} (1 for the first) as the audience, sending the given
     * input values; a key left out reads as null. Returns true when a callback ran, false when the
     * button has no server action or its uses or lifetime are spent.
     */
    public static boolean press(Dialog dialog, int button, Map<String, String> values, Audience audience) {
        List<ActionButton> buttons = buttons(dialog);
        if (button < 1 || button > buttons.size()) {
            throw new IllegalArgumentException("The dialog has buttons 1 to " + buttons.size());
        }
        if (!(buttons.get(button - 1).action() instanceof DialogAction.CustomClickAction action)
                || !action.tryUse()) {
            return false;
        }
        action.callback().accept(response(values), audience);
        return true;
    }

    /** A response carrying the given values. */
    public static DialogResponseView response(Map<String, String> values) {
        Map<String, String> sent = Map.copyOf(values);
        return new DialogResponseView() {
            @Override
            public String getText(String key) {
                return sent.get(key);
            }
        };
    }
}
