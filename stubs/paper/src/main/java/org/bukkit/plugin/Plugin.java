// Stand-in for the Paper API: org.bukkit.plugin.Plugin.
package org.bukkit.plugin;

import java.io.File;
import java.io.InputStream;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.TabCompleter;

/**
 * Unlike Bukkit's Plugin, getConfig and saveConfig are declared only on JavaPlugin here.
 */
public interface Plugin extends CommandExecutor, TabCompleter {
    String getName();
    PluginDescriptionFile getDescription();
    File getDataFolder();
    Logger getLogger();
    Server getServer();
    boolean isEnabled();
    InputStream getResource(String name);
    void onLoad();
    void onEnable();
    void onDisable();
}
