// Stand-in for the Paper API: org.bukkit.command.CommandSender.
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;

public interface CommandSender extends Audience {
    String getName();
    boolean hasPermission(String permission);
    boolean isOp();
    void setOp(boolean op);

    default void sendMessage(String message) {
        // Legacy § color codes are not translated here, unlike Paper.
        sendMessage(Component.text(message));
    }
}
