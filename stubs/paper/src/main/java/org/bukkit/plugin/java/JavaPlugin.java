// Stand-in for the Paper API: org.bukkit.plugin.java.JavaPlugin, the base class of a plug-in's main class.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.host.PluginHandle;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin implements Plugin {
    /** What the host knows of this instance: description, folder, logger, enabled state. */
    private final PluginHandle handle;
    private FileConfiguration config;

    /** Only the host may construct a plug-in; it hands over the plug-in's handle while doing so. */
    public JavaPlugin() {
        handle = PluginHandle.claim(this);
    }

    @Override public final String getName() { return handle.description().getName(); }
    @Override public final PluginDescriptionFile getDescription() { return handle.description(); }
    @Override public final File getDataFolder() { return handle.dataFolder(); }
    @Override public final Logger getLogger() { return handle.logger(); }
    @Override public final Server getServer() { return handle.server(); }
    @Override public final boolean isEnabled() { return handle.isEnabled(); }
    /** Reads a file packed in this plug-in's own jar (or class directory), or null. */
    @Override public final InputStream getResource(String name) { return handle.resource(name); }

    public PluginCommand getCommand(String name) { return handle.command(name); }

    @Override public void onLoad() {}
    @Override public void onEnable() {}
    @Override public void onDisable() {}

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        return false;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        return null;
    }

    public FileConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    public void reloadConfig() {
        config = YamlConfiguration.loadConfiguration(configFile());
    }

    public void saveConfig() {
        try {
            getConfig().save(configFile());
        } catch (IOException error) {
            getLogger().log(Level.SEVERE, "Could not save config to " + configFile(), error);
        }
    }

    /** Copies config.yml out of the plug-in's jar unless the data folder already has one. */
    public void saveDefaultConfig() {
        if (!configFile().exists()) saveResource("config.yml", false);
    }

    public void saveResource(String name, boolean replace) {
        File target = new File(getDataFolder(), name);
        if (target.exists() && !replace) return;
        try (InputStream in = getResource(name)) {
            if (in == null) throw new IllegalArgumentException("The resource '" + name + "' is not in " + getName());
            Files.createDirectories(target.getParentFile().toPath());
            Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException error) {
            getLogger().log(Level.SEVERE, "Could not save " + name + " to " + target, error);
        }
    }

    private File configFile() {
        return new File(getDataFolder(), "config.yml");
    }

    @Override
    public String toString() {
        return getDescription().getFullName();
    }
}
