// Stand-in for the server (org.bukkit.host): one plug-in instance as the in-memory server holds it.
package org.bukkit.host;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

public final class PluginHandle {
    private static final ThreadLocal<PluginHandle> CONSTRUCTING = new ThreadLocal<>();

    /** A plug-in jar or class directory with its plugin.yml and its own class loader. */
    record Source(Path location, PluginDescriptionFile description, URLClassLoader loader) {}

    private final InMemoryServer server;
    private final Source source;
    private final File dataFolder;
    private final Logger logger;
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private volatile boolean enabled;
    private JavaPlugin plugin;

    private PluginHandle(InMemoryServer server, Source source) {
        this.server = server;
        this.source = source;
        this.dataFolder = server.folder().resolve("plugins").resolve(source.description().getName()).toFile();
        this.logger = new Logger(source.description().getName(), null) {};
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override public void publish(LogRecord record) {
                server.log("[" + getName() + "] " + new java.util.logging.SimpleFormatter().formatMessage(record),
                        record.getThrown());
            }
            @Override public void flush() {}
            @Override public void close() {}
        });
    }

    /** Constructs the main class of the source, handing it this handle through its JavaPlugin constructor. */
    static PluginHandle construct(InMemoryServer server, Source source) throws ReflectiveOperationException {
        PluginHandle handle = new PluginHandle(server, source);
        Class<?> main = Class.forName(source.description().getMain(), true, source.loader());
        CONSTRUCTING.set(handle);
        try {
            main.asSubclass(JavaPlugin.class).getDeclaredConstructor().newInstance();
        } finally {
            CONSTRUCTING.remove();
        }
        return handle;
    }

    /** Called by JavaPlugin's constructor; fails unless the server is constructing that plug-in. */
    public static PluginHandle claim(JavaPlugin plugin) {
        PluginHandle handle = CONSTRUCTING.get();
        if (handle == null || handle.plugin != null) {
            throw new IllegalStateException("A plug-in is constructed by the server only");
        }
        handle.plugin = plugin;
        return handle;
    }

    public Server server() { return server; }
    public PluginDescriptionFile description() { return source.description(); }
    public File dataFolder() { return dataFolder; }
    public Logger logger() { return logger; }
    public boolean isEnabled() { return enabled; }
    JavaPlugin plugin() { return plugin; }
    Source source() { return source; }
    String getName() { return source.description().getName(); }

    /** Sets the flag only; the server calls onEnable/onDisable. */
    void setEnabled(boolean value) { enabled = value; }

    /** A file packed with this plug-in itself, never one found through the parent class loader. */
    public InputStream resource(String name) {
        URL url = source.loader().findResource(name);
        if (url == null) return null;
        try {
            URLConnection connection = url.openConnection();
            connection.setUseCaches(false);
            return connection.getInputStream();
        } catch (IOException error) {
            return null;
        }
    }

    /** This plug-in's command by its name or one of its aliases, or null. */
    public PluginCommand command(String name) {
        synchronized (commands) {
            return commands.get(name.toLowerCase(Locale.ROOT));
        }
    }

    /** Makes the commands of plugin.yml for this instance (label and aliases point at the same command). */
    List<PluginCommand> createCommands() {
        synchronized (commands) {
            commands.clear();
            description().getCommands().forEach((label, properties) -> {
                PluginCommand command = new PluginCommand(label, plugin);
                if (properties.get("description") != null) command.setDescription(String.valueOf(properties.get("description")));
                if (properties.get("usage") != null) command.setUsage(String.valueOf(properties.get("usage")));
                if (properties.get("permission") != null) command.setPermission(String.valueOf(properties.get("permission")));
                if (properties.get("permission-message") != null) {
                    command.setPermissionMessage(String.valueOf(properties.get("permission-message")));
                }
                Object aliases = properties.get("aliases");
                command.setAliases(aliases instanceof List<?> list ? list.stream().map(String::valueOf).toList()
                        : aliases == null ? List.of() : List.of(String.valueOf(aliases)));
                commands.put(label.toLowerCase(Locale.ROOT), command);
                command.getAliases().forEach(alias -> commands.putIfAbsent(alias.toLowerCase(Locale.ROOT), command));
            });
            return commands.values().stream().distinct().toList();
        }
    }
}
