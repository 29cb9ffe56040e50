// Stand-in for the Paper API: io.papermc.paper.registry.data.dialog.input.DialogInput.
package io.papermc.paper.registry.data.dialog.input;

import java.util.List;

import net.kyori.adventure.text.Component;

/** A dialog field whose value is sent under its key. */
public interface DialogInput {
    String key();

    Component label();

    static TextDialogInput.Builder text(String key, Component label) {
        return new TextDialogInput.Builder(key, label);
    }

    static SingleOptionDialogInput.Builder singleOption(String key, Component label,
                                                        List<SingleOptionDialogInput.OptionEntry> entries) {
        return new SingleOptionDialogInput.Builder(key, label, entries);
    }
}
