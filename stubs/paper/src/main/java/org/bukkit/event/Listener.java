// Stand-in for the Paper API: org.bukkit.event.Listener.
package org.bukkit.event;

/** Marks a class whose {@link EventHandler} methods receive events. */
public interface Listener {
}
