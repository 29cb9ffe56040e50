// Stand-in for the Paper API: org.bukkit.event.HandlerList, the listeners of one event class.
package org.bukkit.event;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredListener;

public class HandlerList {
    private static final List<HandlerList> ALL = new CopyOnWriteArrayList<>();
    private volatile RegisteredListener[] listeners = new RegisteredListener[0];

    public HandlerList() {
        ALL.add(this);
    }

    /**
     * Unlike Bukkit, which throws IllegalStateException when the same RegisteredListener is
     * registered a second time, this stub adds the duplicate without a check.
     */
    public synchronized void register(RegisteredListener listener) {
        List<RegisteredListener> next = new ArrayList<>(List.of(listeners));
        next.add(listener);
        next.sort(Comparator.comparing(RegisteredListener::getPriority));
        listeners = next.toArray(RegisteredListener[]::new);
    }

    public synchronized void unregister(Plugin plugin) {
        listeners = List.of(listeners).stream().filter(r -> r.getPlugin() != plugin).toArray(RegisteredListener[]::new);
    }

    public synchronized void unregister(Listener listener) {
        listeners = List.of(listeners).stream().filter(r -> r.getListener() != listener).toArray(RegisteredListener[]::new);
    }

    /** In priority order, LOWEST first. */
    public RegisteredListener[] getRegisteredListeners() {
        return listeners;
    }

    public static void unregisterAll(Plugin plugin) {
        ALL.forEach(list -> list.unregister(plugin));
    }

    public static void unregisterAll(Listener listener) {
        ALL.forEach(list -> list.unregister(listener));
    }
}
