// Stand-in for the Nexo server plug-in: its main class and the /nexo reload all command.
package com.nexomc.nexo;

import com.nexomc.nexo.api.NexoItems;
import com.nexomc.nexo.api.events.NexoItemsLoadedEvent;
import com.nexomc.nexo.api.events.resourcepack.NexoPostPackGenerateEvent;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.java.JavaPlugin;

/** Loads the item files under items/ on enable and on /nexo reload all. */
public final class NexoPlugin extends JavaPlugin {
    @Override
    public void onEnable() {
        reloadAll();
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length != 2 || !args[0].equalsIgnoreCase("reload") || !args[1].equalsIgnoreCase("all")) {
            return false;
        }
        sender.sendMessage("Nexo loaded " + reloadAll() + " items and regenerated its pack.");
        return true;
    }

    /** Replaces the registry, then announces the loaded items and the regenerated pack. */
    private int reloadAll() {
        int count = NexoItems.load(getDataFolder().toPath().resolve("items"), getLogger());
        getServer().getPluginManager().callEvent(new NexoItemsLoadedEvent());
        getServer().getPluginManager().callEvent(new NexoPostPackGenerateEvent());
        return count;
    }
}
