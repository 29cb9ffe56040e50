// Stand-in for the Paper API: org.bukkit.command.Command.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public abstract class Command {
    private final String name;
    private String description = "";
    private String usage;
    private List<String> aliases = new ArrayList<>();
    private String permission;
    private String permissionMessage;

    protected Command(String name) {
        this.name = name;
        this.usage = "/" + name;
    }

    /** Runs the command; false when it was not handled. */
    public abstract boolean execute(CommandSender sender, String label, String[] args);

    /** By default the online players whose names start with the last argument. */
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        // Unlike Bukkit, no arguments here match every online player, and the names are neither
        // filtered by what the sender can see nor sorted.
        String last = args.length == 0 ? "" : args[args.length - 1].toLowerCase();
        List<String> names = new ArrayList<>();
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (player.getName().toLowerCase().startsWith(last)) names.add(player.getName());
        }
        return names;
    }

    public String getName() { return name; }
    public String getLabel() { return name; }
    public String getDescription() { return description; }
    public Command setDescription(String value) { description = value == null ? "" : value; return this; }
    public String getUsage() { return usage; }
    public Command setUsage(String value) { usage = value == null ? "" : value; return this; }
    public List<String> getAliases() { return aliases; }
    public Command setAliases(List<String> value) { aliases = new ArrayList<>(value); return this; }
    public String getPermission() { return permission; }
    public void setPermission(String value) { permission = value; }
    public String getPermissionMessage() { return permissionMessage; }
    public Command setPermissionMessage(String value) { permissionMessage = value; return this; }

    /** Checks the command's permission, telling the sender when it is missing. */
    public boolean testPermission(CommandSender sender) {
        if (permission == null || permission.isEmpty() || sender.hasPermission(permission)) return true;
        // Unlike Bukkit, an empty message is still sent, and "<permission>" is not filled in.
        sender.sendMessage(permissionMessage != null ? permissionMessage
                : "You do not have permission to use this command.");
        return false;
    }
}
