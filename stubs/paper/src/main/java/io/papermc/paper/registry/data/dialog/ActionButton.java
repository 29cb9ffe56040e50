// Stand-in for the Paper API: io.papermc.paper.registry.data.dialog.ActionButton.
package io.papermc.paper.registry.data.dialog;

import io.papermc.paper.registry.data.dialog.action.DialogAction;

import net.kyori.adventure.text.Component;

/** A dialog button: label, optional tooltip, width and the action it runs (may be null). */
public record ActionButton(Component label, Component tooltip, int width, DialogAction action) {
    public static ActionButton create(Component label, Component tooltip, int width, DialogAction action) {
        if (width < 1 || width > 1024) {
            throw new IllegalArgumentException("width must be between 1 and 1024");
        }
        return new ActionButton(label, tooltip, width, action);
    }
}
