// Stand-in for the Paper API: org.bukkit.scheduler.BukkitScheduler (delays are in ticks, 20 a second).
package org.bukkit.scheduler;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import org.bukkit.plugin.Plugin;

public interface BukkitScheduler {
    /** Runs on the server thread at the next tick. */
    BukkitTask runTask(Plugin plugin, Runnable task);
    /** Runs on the server thread after the delay (at least the next tick). */
    BukkitTask runTaskLater(Plugin plugin, Runnable task, long delayTicks);
    /** Runs on another thread, at once. */
    BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task);
    /** Calls on the server thread at the next tick; the future completes with the result. */
    <T> Future<T> callSyncMethod(Plugin plugin, Callable<T> task);
    void cancelTask(int taskId);
    void cancelTasks(Plugin plugin);
}
