// Stand-in for the Paper API: io.papermc.paper.registry.data.dialog.DialogBase.
package io.papermc.paper.registry.data.dialog;

import io.papermc.paper.registry.data.dialog.body.DialogBody;
import io.papermc.paper.registry.data.dialog.input.DialogInput;

import java.util.List;

import net.kyori.adventure.text.Component;

/** What every dialog has: title, body, inputs and how it behaves. */
public record DialogBase(Component title, Component externalTitle, boolean canCloseWithEscape, boolean pause,
                         DialogAfterAction afterAction, List<DialogBody> body, List<DialogInput> inputs) {
    /**
     * A record here, so its public constructor can build one directly; in Paper, DialogBase is an
     * interface, made through its static create or builder methods.
     */
    public DialogBase {
        body = List.copyOf(body);
        inputs = List.copyOf(inputs);
    }

    /** What happens to the dialog after a button's action. */
    public enum DialogAfterAction {
        CLOSE,
        NONE,
        WAIT_FOR_RESPONSE
    }

    public static Builder builder(Component title) {
        return new Builder(title);
    }

    public static final class Builder {
        private final Component title;
        private Component externalTitle;
        private boolean canCloseWithEscape = true;
        private boolean pause = true;
        private DialogAfterAction afterAction = DialogAfterAction.CLOSE;
        private List<? extends DialogBody> body = List.of();
        private List<? extends DialogInput> inputs = List.of();

        private Builder(Component title) {
            this.title = title;
        }

        public Builder externalTitle(Component externalTitle) {
            this.externalTitle = externalTitle;
            return this;
        }

        public Builder canCloseWithEscape(boolean canCloseWithEscape) {
            this.canCloseWithEscape = canCloseWithEscape;
            return this;
        }

        public Builder pause(boolean pause) {
            this.pause = pause;
            return this;
        }

        public Builder afterAction(DialogAfterAction afterAction) {
            this.afterAction = afterAction;
            return this;
        }

        public Builder body(List<? extends DialogBody> body) {
            this.body = body;
            return this;
        }

        public Builder inputs(List<? extends DialogInput> inputs) {
            this.inputs = inputs;
            return this;
        }

        public DialogBase build() {
            return new DialogBase(title, externalTitle, canCloseWithEscape, pause, afterAction,
                    List.copyOf(body), List.copyOf(inputs));
        }
    }
}
