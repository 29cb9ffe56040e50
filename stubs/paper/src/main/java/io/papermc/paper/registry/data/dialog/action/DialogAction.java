// Stand-in for the Paper API: io.papermc.paper.registry.data.dialog.action.DialogAction.
package io.papermc.paper.registry.data.dialog.action;

import java.time.Instant;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

import net.kyori.adventure.text.event.ClickCallback;

/** What a dialog button does. */
public interface DialogAction {
    /** Calls back on the server, at most options.uses() times and within options.lifetime(). */
    static CustomClickAction customClick(DialogActionCallback callback, ClickCallback.Options options) {
        return new CustomClickAction(callback, options);
    }

    /** A server callback with its use limit and expiry. */
    final class CustomClickAction implements DialogAction {
        private final DialogActionCallback callback;
        private final ClickCallback.Options options;
        private final Instant expires;
        private final AtomicInteger used = new AtomicInteger();

        private CustomClickAction(DialogActionCallback callback, ClickCallback.Options options) {
            this.callback = Objects.requireNonNull(callback, "callback");
            this.options = Objects.requireNonNull(options, "options");
            this.expires = Instant.now().plus(options.lifetime());
        }

        public DialogActionCallback callback() {
            return callback;
        }

        public ClickCallback.Options options() {
            return options;
        }

        /** Takes one use: false once the uses are spent or the lifetime is over. */
        public boolean tryUse() {
            if (Instant.now().isAfter(expires)) {
                return false;
            }
            int limit = options.uses();
            return limit == ClickCallback.UNLIMITED_USES || used.incrementAndGet() <= limit;
        }
    }
}
