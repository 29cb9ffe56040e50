// Stand-in for the Paper API: org.bukkit.command.CommandExecutor.
package org.bukkit.command;

@FunctionalInterface
public interface CommandExecutor {
    /** Returns false to have the command's usage sent to the sender. */
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
