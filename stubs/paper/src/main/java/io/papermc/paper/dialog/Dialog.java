// Stand-in for the Paper API: io.papermc.paper.dialog.Dialog.
package io.papermc.paper.dialog;

import io.papermc.paper.registry.data.dialog.DialogBase;
import io.papermc.paper.registry.data.dialog.type.DialogType;

import java.util.Objects;
import java.util.function.Consumer;

import net.kyori.adventure.dialog.DialogLike;

/** A dialog: its base (title, body, inputs) and its type (which buttons it has). */
public record Dialog(DialogBase base, DialogType type) implements DialogLike {
    public Dialog {
        Objects.requireNonNull(base, "base");
        Objects.requireNonNull(type, "type");
    }

    /** Builds a dialog: the consumer starts from factory.empty() and sets base and type. */
    public static Dialog create(Consumer<Factory> consumer) {
        Factory factory = new Factory();
        consumer.accept(factory);
        if (factory.builder == null) {
            throw new IllegalStateException("The dialog was not started with empty()");
        }
        return new Dialog(factory.builder.base, factory.builder.type);
    }

    public static final class Factory {
        private Builder builder;

        private Factory() {
        }

        public Builder empty() {
            builder = new Builder();
            return builder;
        }
    }

    public static final class Builder {
        private DialogBase base;
        private DialogType type;

        private Builder() {
        }

        public Builder base(DialogBase base) {
            this.base = base;
            return this;
        }

        public Builder type(DialogType type) {
            this.type = type;
            return this;
        }
    }
}
