// Stand-in for the Paper API: io.papermc.paper.registry.data.dialog.input.TextDialogInput.
package io.papermc.paper.registry.data.dialog.input;

import java.util.Objects;

import net.kyori.adventure.text.Component;

/** A text field; multiline is null for a single line. */
public record TextDialogInput(String key, Component label, int width, boolean labelVisible, String initial,
                              int maxLength, MultilineOptions multiline) implements DialogInput {

    /** Line limit and height (in pixels) of a multiline field; either may be null. */
    public record MultilineOptions(Integer maxLines, Integer height) {
        public static MultilineOptions create(Integer maxLines, Integer height) {
            return new MultilineOptions(maxLines, height);
        }
    }

    public static final class Builder {
        private final String key;
        private final Component label;
        private int width = 200;
        private boolean labelVisible = true;
        private String initial = "";
        private int maxLength = 32;
        private MultilineOptions multiline;

        Builder(String key, Component label) {
            this.key = Objects.requireNonNull(key, "key");
            this.label = label;
        }

        /**
         * This stub takes any width unchecked, while Paper's builder rejects a width outside 1 to
         * 1024.
         */
        public Builder width(int width) {
            this.width = width;
            return this;
        }

        public Builder labelVisible(boolean labelVisible) {
            this.labelVisible = labelVisible;
            return this;
        }

        public Builder initial(String initial) {
            this.initial = initial;
            return this;
        }

        public Builder maxLength(int maxLength) {
            this.maxLength = maxLength;
            return this;
        }

        public Builder multiline(MultilineOptions multiline) {
            this.multiline = multiline;
            return this;
        }

        /** Throws IllegalArgumentException when the initial text is longer than maxLength. */
        public TextDialogInput build() {
            if (initial != null && initial.length() > maxLength) {
                throw new IllegalArgumentException("initial text is longer than maxLength " + maxLength);
            }
            return new TextDialogInput(key, label, width, labelVisible, initial, maxLength, multiline);
        }
    }
}
