// Stand-in for the Paper API: org.bukkit.command.PluginCommand, a command declared in a plug-in's plugin.yml.
package org.bukkit.command;

import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;

import org.bukkit.plugin.Plugin;

public final class PluginCommand extends Command {
    private final Plugin owner;
    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(String name, Plugin owner) {
        super(name);
        this.owner = owner;
    }

    public Plugin getPlugin() { return owner; }

    /** The executor set, or the owning plug-in itself when none was. */
    public CommandExecutor getExecutor() { return executor != null ? executor : owner; }
    public void setExecutor(CommandExecutor value) { executor = value; }
    public TabCompleter getTabCompleter() { return completer; }
    public void setTabCompleter(TabCompleter value) { completer = value; }

    @Override
    public boolean execute(CommandSender sender, String label, String[] args) {
        // A disabled owner gets a message and true here, where Bukkit throws CommandException.
        if (!owner.isEnabled()) {
            sender.sendMessage("Cannot run /" + label + ": " + owner.getName() + " is disabled.");
            return true;
        }
        if (!testPermission(sender)) return true;
        try {
            if (!getExecutor().onCommand(sender, this, label, args) && !getUsage().isEmpty()) {
                for (String line : getUsage().replace("<command>", label).split("\n")) sender.sendMessage(line);
            }
        } catch (RuntimeException | LinkageError error) {
            // Errors are logged and reported here rather than wrapped in CommandException and
            // rethrown as in Bukkit, and true is returned even when the executor returns false.
            owner.getLogger().log(Level.SEVERE, "Unhandled exception executing command '" + label + "' in "
                    + owner.getDescription().getFullName(), error);
            sender.sendMessage("An internal error occurred while attempting to perform this command");
        }
        return true;
    }

    @Override
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        if (!owner.isEnabled() || !testPermissionSilent(sender)) return List.of();
        // Unlike Bukkit, a null answer from a set completer is not retried with an executor that
        // is a TabCompleter.
        TabCompleter source = completer != null ? completer
                : getExecutor() instanceof TabCompleter executing ? executing : null;
        List<String> result = source == null ? null : source.onTabComplete(sender, this, alias, args);
        return result != null ? result : super.tabComplete(sender, alias, args);
    }

    private boolean testPermissionSilent(CommandSender sender) {
        return getPermission() == null || getPermission().isEmpty() || sender.hasPermission(getPermission());
    }

    @Override
    public String toString() {
        return "PluginCommand(" + getName() + ", " + owner.getName() + ", aliases " + Arrays.toString(getAliases().toArray()) + ")";
    }
}
