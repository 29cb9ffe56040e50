// Stand-in for the ItemsAdder server plug-in: its main class and the /iazip command.
package dev.lone.itemsadder;

import dev.lone.itemsadder.api.CustomStack;
import dev.lone.itemsadder.api.Events.ItemsAdderLoadDataEvent;
import dev.lone.itemsadder.api.Events.ItemsAdderPackCompressedEvent;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.java.JavaPlugin;

/** Loads the item files under contents/ on enable and on /iazip. */
public final class ItemsAdderPlugin extends JavaPlugin {
    @Override
    public void onEnable() {
        reload();
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        sender.sendMessage("ItemsAdder loaded " + reload() + " items and compressed its pack.");
        return true;
    }

    /** Replaces the registry, then announces the loaded data and the compressed pack. */
    private int reload() {
        int count = CustomStack.load(getDataFolder().toPath().resolve("contents"), getLogger());
        getServer().getPluginManager().callEvent(new ItemsAdderLoadDataEvent());
        getServer().getPluginManager().callEvent(new ItemsAdderPackCompressedEvent());
        return count;
    }
}
