// Stand-in for the Paper API: io.papermc.paper.dialog.DialogResponseView.
package io.papermc.paper.dialog;

/** The input values a client sent with a button press; a value it left out reads as null. */
public interface DialogResponseView {
    String getText(String key);

}
