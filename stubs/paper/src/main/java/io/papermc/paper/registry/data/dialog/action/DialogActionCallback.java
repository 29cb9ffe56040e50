// Stand-in for the Paper API: io.papermc.paper.registry.data.dialog.action.DialogActionCallback.
package io.papermc.paper.registry.data.dialog.action;

import io.papermc.paper.dialog.DialogResponseView;

import net.kyori.adventure.audience.Audience;

/** Runs on the server when a player presses a custom-click button. */
@FunctionalInterface
public interface DialogActionCallback {
    void accept(DialogResponseView response, Audience audience);
}
