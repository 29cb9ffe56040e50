// Stand-in for the server (org.bukkit.host): an in-memory server that loads and runs plug-ins on one tick thread.
package org.bukkit.host;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.map.MapView;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * Everything run for plug-ins (enabling, commands, events, scheduled tasks) runs on one "Server thread";
 * calls from other threads hop onto it and wait. Time passes only through {@link #tick(int)}.
 */
public final class InMemoryServer implements Server {
    private static final long WAIT_SECONDS = 120;

    private record HostWorld(String getName) implements World {}

    private final Path folder;
    private final HostPluginManager plugins = new HostPluginManager(this);
    private final HostScheduler scheduler = new HostScheduler(this);
    private final StubConsole console = new StubConsole(this);
    private final World world = new HostWorld("world");
    private final Logger logger = new Logger("Server", null) {};
    private final ExecutorService thread;
    private volatile Thread primary;
    private final Map<String, StubPlayer> players = new ConcurrentHashMap<>();
    private final Map<String, PluginCommand> commands = new ConcurrentHashMap<>();
    private final Map<Integer, MapView> maps = new ConcurrentHashMap<>();
    private final AtomicInteger nextMapId = new AtomicInteger();
    private final List<String> log = new CopyOnWriteArrayList<>();
    private final List<Consumer<String>> printers = new CopyOnWriteArrayList<>();
    private final List<BiConsumer<StubPlayer, Object>> watchers = new CopyOnWriteArrayList<>();
    private final String motd;
    private volatile long tickMillis = 50;

    private InMemoryServer(Path folder) {
        this.folder = folder;
        this.thread = Executors.newSingleThreadExecutor(runnable -> {
            Thread created = new Thread(runnable, "Server thread");
            created.setDaemon(true);
            primary = created;
            return created;
        });
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override public void publish(LogRecord record) { log(new SimpleFormatter().formatMessage(record), record.getThrown()); }
            @Override public void flush() {}
            @Override public void close() {}
        });
        Properties properties = new Properties();
        try (InputStream in = Files.newInputStream(folder.resolve("server.properties"))) {
            properties.load(in);
        } catch (IOException absent) {
            // no server.properties: the vanilla default message of the day
        }
        motd = properties.getProperty("motd", "A Minecraft Server");
    }

    /**
     * Starts a server on the folder (plug-in data in plugins/&lt;name&gt;) with the plug-ins at the
     * locations (jars or class directories), enabling them in dependency order.
     */
    public static InMemoryServer start(Path serverFolder, List<Path> pluginLocations) {
        InMemoryServer server = new InMemoryServer(serverFolder);
        Bukkit.setServer(server);
        server.call(() -> {
            server.plugins.load(pluginLocations);
            server.plugins.enableAll();
            return null;
        });
        return server;
    }

    // ---- the handle tests and the console use ----

    /** Real time each tick lasts (50 ms unless set). */
    public InMemoryServer tickMillis(long millis) {
        tickMillis = millis;
        return this;
    }

    /** Runs n ticks of the scheduler on the server thread, each lasting the tick time. */
    public void tick(int n) {
        for (int i = 0; i < n; i++) {
            call(() -> {
                scheduler.tick();
                return null;
            });
            try {
                Thread.sleep(tickMillis);
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /** Ticks until the condition holds (checked before each tick, on the calling thread) or maxTicks passed. */
    public boolean tickUntil(BooleanSupplier condition, int maxTicks) {
        for (int i = 0; i < maxTicks; i++) {
            if (condition.getAsBoolean()) return true;
            tick(1);
        }
        return condition.getAsBoolean();
    }

    /** Runs the callable on the server thread (directly when already there) and returns its result. */
    public <T> T call(Callable<T> task) {
        try {
            if (isPrimaryThread()) return task.call();
            return thread.submit(task).get(WAIT_SECONDS, TimeUnit.SECONDS);
        } catch (ExecutionException failed) {
            if (failed.getCause() instanceof RuntimeException error) throw error;
            if (failed.getCause() instanceof Error error) throw error;
            throw new IllegalStateException(failed.getCause());
        } catch (TimeoutException stuck) {
            throw new IllegalStateException("The server thread did not finish within " + WAIT_SECONDS + " s");
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(interrupted);
        } catch (RuntimeException error) {
            throw error;
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
    }

    /** A player joins (fires PlayerJoinEvent); the same name is the same player, with the same id, every time. */
    public StubPlayer join(String name) {
        return call(() -> {
            StubPlayer player = known(name);
            if (!player.isOnline()) {
                player.setOnline(true);
                log(name + " joined the game", null);
                plugins.callEvent(new PlayerJoinEvent(player));
            }
            return player;
        });
    }

    /** A player leaves (fires PlayerQuitEvent while still online, then goes offline). */
    public void quit(String name) {
        call(() -> {
            StubPlayer player = players.get(key(name));
            if (player != null && player.isOnline()) {
                plugins.callEvent(new PlayerQuitEvent(player));
                player.setOnline(false);
                log(name + " left the game", null);
            }
            return null;
        });
    }

    /** The player of that name who joined at least once (online or not), or null. */
    public StubPlayer player(String name) {
        return players.get(key(name));
    }

    /** Makes the player (known by name, joined or not) an operator or not. */
    public void setOp(String name, boolean op) {
        known(name).setOp(op);
    }

    /** Runs a command line (a leading slash is allowed) as the sender on the server thread; false if unknown. */
    public boolean command(CommandSender sender, String line) {
        return call(() -> dispatchCommand(sender, line));
    }

    /** The tab completions for a partly typed command line, as a client would get them. */
    public List<String> complete(CommandSender sender, String line) {
        return call(() -> {
            String text = line.startsWith("/") ? line.substring(1) : line;
            int space = text.indexOf(' ');
            if (space < 0) {
                return commands.entrySet().stream()
                        .filter(entry -> !entry.getKey().contains(":") && entry.getKey().startsWith(text.toLowerCase(Locale.ROOT)))
                        .filter(entry -> entry.getValue().getPermission() == null || sender.hasPermission(entry.getValue().getPermission()))
                        .map(Map.Entry::getKey).sorted().toList();
            }
            PluginCommand command = commands.get(text.substring(0, space).toLowerCase(Locale.ROOT));
            return command == null ? List.<String>of()
                    : command.tabComplete(sender, text.substring(0, space), text.substring(space + 1).split(" ", -1));
        });
    }

    /** The console sender; it records what it is sent. */
    public StubConsole console() {
        return console;
    }

    /** Fires the event: a synchronous one on the server thread, an asynchronous one on the calling thread. */
    public <E extends Event> E fire(E event) {
        if (event.isAsynchronous() && !isPrimaryThread()) {
            plugins.callEvent(event);
            return event;
        }
        return call(() -> {
            plugins.callEvent(event);
            return event;
        });
    }

    /** Every log line so far: "[Name] message" for plug-ins, server lines bare. */
    public List<String> log() {
        return List.copyOf(log);
    }

    /** Receives every log line and every chat message ("[player] plain text") as it is printed. */
    public void listen(Consumer<String> printer) {
        printers.add(printer);
    }

    /** Receives every book (ItemStack) and dialog (DialogLike) shown to a player. */
    public void watch(BiConsumer<StubPlayer, Object> watcher) {
        watchers.add(watcher);
    }

    /** Disables and enables the same plug-ins again on the same folder: fresh instances, same classes. */
    public void restart() {
        call(() -> {
            plugins.disableAll();
            plugins.enableAll();
            return null;
        });
    }

    /** Disables the plug-ins (last enabled first) and ends the server's threads. */
    public void stop() {
        call(() -> {
            plugins.disableAll();
            return null;
        });
        scheduler.shutdown();
        thread.shutdown();
        if (Bukkit.getServer() == this) Bukkit.setServer(null);
    }

    public Path folder() {
        return folder;
    }

    // ---- for the other host classes ----

    World world() {
        return world;
    }

    void log(String line, Throwable thrown) {
        String text = thrown == null ? line : line + ": " + thrown;
        log.add(text);
        print(text);
        if (thrown != null) thrown.printStackTrace();
    }

    void print(String line) {
        if (printers.isEmpty()) System.out.println(line);
        printers.forEach(printer -> printer.accept(line));
    }

    void shown(StubPlayer player, Object shown) {
        watchers.forEach(watcher -> watcher.accept(player, shown));
    }

    String permissionDefault(String permission) {
        for (PluginHandle.Source source : plugins.sources()) {
            String value = source.description().getPermissionDefaults().get(permission);
            if (value != null) return value.toLowerCase(Locale.ROOT);
        }
        return "op";
    }

    /** Registers the plug-in's commands under their labels and aliases (kept by their first owner) and "plugin:label". */
    void registerCommands(PluginHandle handle) {
        String prefix = handle.getName().toLowerCase(Locale.ROOT) + ":";
        for (PluginCommand command : handle.createCommands()) {
            List<String> labels = new ArrayList<>(List.of(command.getName()));
            labels.addAll(command.getAliases());
            for (String label : labels) {
                String lower = label.toLowerCase(Locale.ROOT);
                commands.merge(lower, command, (old, fresh) ->
                        old.getPlugin().getName().equals(fresh.getPlugin().getName()) ? fresh : old);
                commands.put(prefix + lower, command);
            }
        }
    }

    private StubPlayer known(String name) {
        return players.computeIfAbsent(key(name), ignored -> new StubPlayer(this, name));
    }

    private static String key(String name) {
        return name.toLowerCase(Locale.ROOT);
    }

    // ---- Server ----

    @Override public String getName() { return "Paper"; }
    @Override public String getVersion() { return "1.21.11 (in-memory)"; }
    @Override public String getBukkitVersion() { return "1.21.11-R0.1-SNAPSHOT"; }
    @Override public String getMinecraftVersion() { return "1.21.11"; }
    @Override public String getMotd() { return motd; }
    @Override public Logger getLogger() { return logger; }
    @Override public PluginManager getPluginManager() { return plugins; }
    @Override public BukkitScheduler getScheduler() { return scheduler; }
    @Override public boolean isPrimaryThread() { return Thread.currentThread() == primary; }
    @Override public StubConsole getConsoleSender() { return console; }

    @Override
    public Player getPlayer(UUID id) {
        return players.values().stream().filter(p -> p.isOnline() && p.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    @Override
    public Player getPlayer(String name) {
        Player exact = getPlayerExact(name);
        if (exact != null) return exact;
        return players.values().stream().filter(p -> p.isOnline() && key(p.getName()).startsWith(key(name)))
                .findFirst().orElse(null);
    }

    @Override
    public Player getPlayerExact(String name) {
        StubPlayer player = players.get(key(name));
        return player != null && player.isOnline() ? player : null;
    }

    @Override
    public Collection<StubPlayer> getOnlinePlayers() {
        return players.values().stream().filter(StubPlayer::isOnline).toList();
    }

    /** Only on the server thread, as on a real server. */
    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        if (!isPrimaryThread()) throw new IllegalStateException("Command dispatched off the server thread: " + commandLine);
        String text = commandLine.startsWith("/") ? commandLine.substring(1) : commandLine;
        String[] words = text.split(" ");
        PluginCommand command = commands.get(words[0].toLowerCase(Locale.ROOT));
        if (sender instanceof Player) log(sender.getName() + " issued server command: /" + text, null);
        if (command == null) {
            sender.sendMessage("Unknown command: /" + words[0]);
            return false;
        }
        return command.execute(sender, words[0], java.util.Arrays.copyOfRange(words, 1, words.length));
    }

    @Override
    public MapView createMap(World inWorld) {
        MapView view = new StubMapView(nextMapId.getAndIncrement(), inWorld);
        maps.put(view.getId(), view);
        return view;
    }

    @Override
    public MapView getMap(int id) {
        return maps.get(id);
    }
}
