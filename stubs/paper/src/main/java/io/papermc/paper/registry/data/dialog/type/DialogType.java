// Stand-in for the Paper API: io.papermc.paper.registry.data.dialog.type.DialogType.
package io.papermc.paper.registry.data.dialog.type;

import io.papermc.paper.registry.data.dialog.ActionButton;

import java.util.List;

/** Which buttons a dialog has. */
public interface DialogType {
    /** The buttons in their order on screen. */
    List<ActionButton> buttons();

    static ConfirmationType confirmation(ActionButton yesButton, ActionButton noButton) {
        return new ConfirmationType(yesButton, noButton);
    }

    record ConfirmationType(ActionButton yesButton, ActionButton noButton) implements DialogType {
        @Override
        public List<ActionButton> buttons() {
            return List.of(yesButton, noButton);
        }
    }
}
