// Stand-in for the server (org.bukkit.host): loads, enables and disables plug-ins and hands events to listeners.
package org.bukkit.host;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipFile;

import org.bukkit.event.Event;
import org.bukkit.event.EventException;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.plugin.EventExecutor;
import org.bukkit.plugin.IllegalPluginAccessException;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.RegisteredListener;

final class HostPluginManager implements PluginManager {
    private final InMemoryServer server;
    /** In enable order: each after the plug-ins it depends or soft-depends on. */
    private final List<PluginHandle.Source> sources = new ArrayList<>();
    private final List<PluginHandle> handles = new CopyOnWriteArrayList<>();

    HostPluginManager(InMemoryServer server) {
        this.server = server;
    }

    /** Reads each location's plugin.yml (from the jar or directory itself) and orders them. */
    void load(List<Path> locations) {
        List<PluginHandle.Source> found = new ArrayList<>();
        for (Path location : locations) {
            try {
                // Each plug-in gets its own loader whose parent is the host's loader, so unlike
                // Bukkit's plug-in class loaders it cannot load classes from the jars of the
                // plug-ins it depends on.
                URLClassLoader loader = new URLClassLoader(new URL[] {location.toUri().toURL()},
                        InMemoryServer.class.getClassLoader());
                found.add(new PluginHandle.Source(location, describe(location), loader));
            } catch (IOException | RuntimeException error) {
                server.log("Could not load '" + location + "': " + error, null);
            }
        }
        Set<String> names = new LinkedHashSet<>();
        found.forEach(source -> names.add(source.description().getName()));
        while (!found.isEmpty()) {
            PluginHandle.Source next = null;
            for (PluginHandle.Source source : found) {
                // Only depend and softdepend decide the order here; Bukkit also honours loadbefore
                // entries.
                List<String> missing = source.description().getDepend().stream().filter(name -> !names.contains(name)).toList();
                if (!missing.isEmpty()) {
                    server.log("Could not load '" + source.location() + "': unknown dependency " + missing, null);
                    names.remove(source.description().getName());
                    next = source;
                    break;
                }
                boolean waiting = false;
                for (PluginHandle.Source other : found) {
                    String name = other.description().getName();
                    waiting |= other != source && (source.description().getDepend().contains(name)
                            || source.description().getSoftDepend().contains(name));
                }
                if (!waiting) {
                    sources.add(source);
                    next = source;
                    break;
                }
            }
            if (next == null) {
                // Unlike Bukkit, which refuses plug-ins caught in a hard dependency cycle, this
                // stub takes the first remaining one and carries on.
                next = found.getFirst(); // a dependency cycle: take them in the given order
                sources.add(next);
            }
            found.remove(next);
        }
    }

    private static PluginDescriptionFile describe(Path location) throws IOException {
        if (Files.isDirectory(location)) {
            try (InputStream in = Files.newInputStream(location.resolve("plugin.yml"))) {
                return new PluginDescriptionFile(in);
            }
        }
        try (ZipFile jar = new ZipFile(location.toFile())) {
            var entry = jar.getEntry("plugin.yml");
            if (entry == null) throw new IOException("no plugin.yml in " + location);
            try (InputStream in = jar.getInputStream(entry)) {
                return new PluginDescriptionFile(in);
            }
        }
    }

    List<PluginHandle.Source> sources() {
        return sources;
    }

    /** Constructs fresh instances of every plug-in, calls onLoad, then enables them in order. */
    void enableAll() {
        for (PluginHandle.Source source : sources) {
            try {
                PluginHandle handle = PluginHandle.construct(server, source);
                handle.plugin().onLoad();
                handles.add(handle);
            } catch (ReflectiveOperationException | RuntimeException | LinkageError error) {
                server.log("Could not load '" + source.location() + "' (" + source.description().getFullName() + ")",
                        error instanceof InvocationTargetException target ? target.getCause() : error);
            }
        }
        // Enables everything in one pass regardless of a plug-in's load setting, whereas a real
        // server enables STARTUP plug-ins before worlds load and POSTWORLD ones after.
        for (PluginHandle handle : handles) {
            if (!handle.isEnabled()) enable(handle);
        }
    }

    private void enable(PluginHandle handle) {
        handle.logger().info("Enabling " + handle.description().getFullName());
        server.registerCommands(handle);
        // No PluginEnableEvent is fired here, nor a PluginDisableEvent in disable, though Bukkit
        // fires both.
        handle.setEnabled(true);
        try {
            handle.plugin().onEnable();
        } catch (RuntimeException | LinkageError error) {
            server.log("Error occurred while enabling " + handle.description().getFullName(), error);
            disable(handle);
        }
    }

    /** Disables every plug-in, last enabled first, and forgets the instances. */
    void disableAll() {
        for (PluginHandle handle : handles.reversed()) disable(handle);
        handles.clear();
    }

    private void disable(PluginHandle handle) {
        if (!handle.isEnabled()) return;
        handle.logger().info("Disabling " + handle.description().getFullName());
        handle.setEnabled(false);
        try {
            handle.plugin().onDisable();
        } catch (RuntimeException | LinkageError error) {
            server.log("Error occurred while disabling " + handle.description().getFullName(), error);
        }
        // Only tasks and listeners are dropped; Bukkit's disablePlugin also unregisters the
        // plug-in's services and messaging channels.
        server.getScheduler().cancelTasks(handle.plugin());
        HandlerList.unregisterAll(handle.plugin());
    }

    private PluginHandle handle(Plugin plugin) {
        return handles.stream().filter(handle -> handle.plugin() == plugin).findFirst().orElse(null);
    }

    @Override
    public Plugin getPlugin(String name) {
        // Matches the name exactly, while Bukkit first replaces spaces with underscores.
        return handles.stream().filter(handle -> handle.getName().equals(name))
                .map(PluginHandle::plugin).findFirst().orElse(null);
    }

    @Override
    public Plugin[] getPlugins() {
        return handles.stream().map(PluginHandle::plugin).toArray(Plugin[]::new);
    }

    @Override
    public boolean isPluginEnabled(String name) {
        Plugin plugin = getPlugin(name);
        return plugin != null && plugin.isEnabled();
    }

    @Override
    public boolean isPluginEnabled(Plugin plugin) {
        return plugin != null && handle(plugin) != null && plugin.isEnabled();
    }

    @Override
    public void disablePlugin(Plugin plugin) {
        PluginHandle handle = handle(plugin);
        if (handle != null) server.call(() -> { disable(handle); return null; });
    }

    @Override
    public void callEvent(Event event) {
        if (event.isAsynchronous() == server.isPrimaryThread()) {
            throw new IllegalStateException(event.getEventName() + " may only be triggered "
                    + (event.isAsynchronous() ? "asynchronously." : "synchronously."));
        }
        for (RegisteredListener registration : event.getHandlers().getRegisteredListeners()) {
            if (!registration.getPlugin().isEnabled()) continue;
            try {
                registration.callEvent(event);
            } catch (EventException | RuntimeException | LinkageError error) {
                server.log("Could not pass event " + event.getEventName() + " to "
                        + registration.getPlugin().getDescription().getFullName(),
                        error instanceof EventException && error.getCause() != null ? error.getCause() : error);
            }
        }
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        requireEnabled(plugin, listener);
        Set<Method> methods = new LinkedHashSet<>(List.of(listener.getClass().getMethods()));
        methods.addAll(List.of(listener.getClass().getDeclaredMethods()));
        for (Method method : methods) {
            EventHandler annotation = method.getAnnotation(EventHandler.class);
            if (annotation == null || method.isBridge() || method.isSynthetic()) continue;
            if (method.getParameterCount() != 1 || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                server.log(plugin.getName() + " attempted to register an invalid EventHandler method signature \""
                        + method + "\" in " + listener.getClass(), null);
                continue;
            }
            Class<? extends Event> type = method.getParameterTypes()[0].asSubclass(Event.class);
            method.setAccessible(true);
            EventExecutor executor = (target, event) -> {
                if (!type.isInstance(event)) return;
                try {
                    method.invoke(target, event);
                } catch (InvocationTargetException error) {
                    throw new EventException(error.getCause());
                } catch (IllegalAccessException error) {
                    throw new EventException(error);
                }
            };
            handlers(type).register(new RegisteredListener(listener, executor, annotation.priority(), plugin,
                    annotation.ignoreCancelled()));
        }
    }

    @Override
    public void registerEvent(Class<? extends Event> event, Listener listener, EventPriority priority,
                              EventExecutor executor, Plugin plugin) {
        registerEvent(event, listener, priority, executor, plugin, false);
    }

    @Override
    public void registerEvent(Class<? extends Event> event, Listener listener, EventPriority priority,
                              EventExecutor executor, Plugin plugin, boolean ignoreCancelled) {
        requireEnabled(plugin, listener);
        handlers(event).register(new RegisteredListener(listener, executor, priority, plugin, ignoreCancelled));
    }

    private static void requireEnabled(Plugin plugin, Listener listener) {
        if (!plugin.isEnabled()) {
            throw new IllegalPluginAccessException("Plugin attempted to register " + listener + " while not enabled");
        }
    }

    /** The static getHandlerList() of the event class or its nearest superclass that declares one. */
    private static HandlerList handlers(Class<?> type) {
        for (Class<?> current = type; current != null && current != Event.class; current = current.getSuperclass()) {
            try {
                Method method = current.getDeclaredMethod("getHandlerList");
                // Skips an instance getHandlerList and keeps climbing, where Bukkit takes the
                // first declared one and fails when it is not static.
                if (!Modifier.isStatic(method.getModifiers())) continue;
                method.setAccessible(true);
                return (HandlerList) method.invoke(null);
            } catch (NoSuchMethodException ignored) {
                // look further up
            } catch (ReflectiveOperationException error) {
                throw new IllegalPluginAccessException("Cannot read the handler list of " + type.getName() + ": " + error);
            }
        }
        throw new IllegalPluginAccessException("Unable to find handler list for event " + type.getName()
                + ". Static getHandlerList method required!");
    }
}
