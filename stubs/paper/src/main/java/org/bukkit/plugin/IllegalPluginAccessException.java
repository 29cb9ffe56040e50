// Stand-in for the Paper API: org.bukkit.plugin.IllegalPluginAccessException.
package org.bukkit.plugin;

/** Thrown when a disabled plug-in schedules a task or registers a listener. */
public class IllegalPluginAccessException extends RuntimeException {
    public IllegalPluginAccessException(String message) {
        super(message);
    }
}
