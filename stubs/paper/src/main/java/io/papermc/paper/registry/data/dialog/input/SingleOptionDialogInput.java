// Stand-in for the Paper API: io.papermc.paper.registry.data.dialog.input.SingleOptionDialogInput.
package io.papermc.paper.registry.data.dialog.input;

import java.util.List;
import java.util.Objects;

import net.kyori.adventure.text.Component;

/** A choice of one option; its value is the chosen entry's id. */
public record SingleOptionDialogInput(String key, Component label, int width, boolean labelVisible,
                                      List<OptionEntry> entries) implements DialogInput {

    /** One option: the id sent back, the text shown, and whether it starts selected. */
    public record OptionEntry(String id, Component display, boolean initial) {
        public static OptionEntry create(String id, Component display, boolean initial) {
            return new OptionEntry(Objects.requireNonNull(id, "id"), display, initial);
        }
    }

    /** The entry that starts selected: the one marked initial, else the first. */
    public OptionEntry initialEntry() {
        return entries.stream().filter(OptionEntry::initial).findFirst().orElse(entries.getFirst());
    }

    public static final class Builder {
        private final String key;
        private final Component label;
        private final List<OptionEntry> entries;
        private int width = 200;
        private boolean labelVisible = true;

        Builder(String key, Component label, List<OptionEntry> entries) {
            this.key = Objects.requireNonNull(key, "key");
            this.label = label;
            this.entries = List.copyOf(entries);
        }

        public Builder width(int width) {
            this.width = width;
            return this;
        }

        public Builder labelVisible(boolean labelVisible) {
            this.labelVisible = labelVisible;
            return this;
        }

        /** Throws IllegalArgumentException for no entries or more than one initial entry. */
        public SingleOptionDialogInput build() {
            if (entries.isEmpty()) {
                throw new IllegalArgumentException("a single-option input needs entries");
            }
            if (entries.stream().filter(OptionEntry::initial).count() > 1) {
                throw new IllegalArgumentException("only one entry can be initial");
            }
            return new SingleOptionDialogInput(key, label, width, labelVisible, entries);
        }
    }
}
