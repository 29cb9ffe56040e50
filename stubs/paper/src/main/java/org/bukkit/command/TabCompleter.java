// Stand-in for the Paper API: org.bukkit.command.TabCompleter.
package org.bukkit.command;

import java.util.List;

@FunctionalInterface
public interface TabCompleter {
    /** The suggestions for the last argument, or null for the online players' names. */
    List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args);
}
