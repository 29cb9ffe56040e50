// Stand-in for the Paper API: org.bukkit.Server.
package org.bukkit;

import java.util.Collection;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.map.MapView;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {
    String getName();
    String getVersion();
    String getBukkitVersion();
    String getMinecraftVersion();
    String getMotd();
    Logger getLogger();
    PluginManager getPluginManager();
    BukkitScheduler getScheduler();
    boolean isPrimaryThread();
    /** The online player with this id, or null. */
    Player getPlayer(UUID id);
    /** The online player with exactly this name, else the only one whose name starts with it, or null. */
    Player getPlayer(String name);
    Player getPlayerExact(String name);
    Collection<? extends Player> getOnlinePlayers();
    ConsoleCommandSender getConsoleSender();
    /** Runs a command line (without the leading slash); false when no such command exists. */
    boolean dispatchCommand(CommandSender sender, String commandLine);
    MapView createMap(World world);
    MapView getMap(int id);
}
