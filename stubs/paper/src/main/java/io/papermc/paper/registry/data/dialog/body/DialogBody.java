// Stand-in for the Paper API: io.papermc.paper.registry.data.dialog.body.DialogBody.
package io.papermc.paper.registry.data.dialog.body;

import net.kyori.adventure.text.Component;

/** Text shown in a dialog above its inputs. */
public interface DialogBody {
    static PlainMessageDialogBody plainMessage(Component contents) {
        return plainMessage(contents, 200);
    }

    static PlainMessageDialogBody plainMessage(Component contents, int width) {
        if (width < 1 || width > 1024) {
            throw new IllegalArgumentException("width must be between 1 and 1024");
        }
        return new PlainMessageDialogBody(contents, width);
    }

    record PlainMessageDialogBody(Component contents, int width) implements DialogBody {
    }
}
