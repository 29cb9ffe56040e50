// Stand-in for the server (org.bukkit.host): the tick scheduler behind BukkitScheduler.
package org.bukkit.host;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.plugin.IllegalPluginAccessException;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/**
 * Sync tasks run only when tick() is called, due tick first and then scheduling order, whereas a
 * Paper server ticks by itself about twenty times a second; async tasks start at once on daemon
 * threads.
 */
final class HostScheduler implements BukkitScheduler {
    private final InMemoryServer server;
    private final AtomicInteger ids = new AtomicInteger(1);
    private final PriorityQueue<Task> queue = new PriorityQueue<>(
            Comparator.comparingLong((Task task) -> task.due).thenComparingInt(task -> task.id));
    private final ExecutorService async = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "Server async worker");
        thread.setDaemon(true);
        return thread;
    });
    private long currentTick;

    HostScheduler(InMemoryServer server) {
        this.server = server;
    }

    final class Task implements BukkitTask {
        private final int id = ids.getAndIncrement();
        private final Plugin owner;
        private final Runnable body;
        private final boolean sync;
        private final long due;
        private volatile boolean cancelled;
        private CompletableFuture<?> future;

        Task(Plugin owner, Runnable body, boolean sync, long due) {
            this.owner = owner;
            this.body = body;
            this.sync = sync;
            this.due = due;
        }

        @Override public int getTaskId() { return id; }
        @Override public Plugin getOwner() { return owner; }
        @Override public boolean isSync() { return sync; }
        @Override public boolean isCancelled() { return cancelled; }

        @Override
        public void cancel() {
            cancelled = true;
            synchronized (HostScheduler.this) {
                queue.remove(this);
            }
            if (future != null) future.cancel(false);
        }

        void run() {
            if (cancelled) return;
            try {
                body.run();
            } catch (RuntimeException | LinkageError error) {
                server.log("Plugin " + owner.getDescription().getFullName()
                        + " generated an exception while executing task " + id, error);
            }
        }
    }

    private Task schedule(Plugin plugin, Runnable body, long delay) {
        validate(plugin, body);
        synchronized (this) {
            Task task = new Task(plugin, body, true, currentTick + Math.max(1, delay));
            queue.add(task);
            return task;
        }
    }

    private static void validate(Plugin plugin, Object task) {
        if (plugin == null || task == null) throw new IllegalArgumentException("Plugin and task cannot be null");
        if (!plugin.isEnabled()) throw new IllegalPluginAccessException("Plugin attempted to register task while disabled");
    }

    /** One tick on the server thread: every task now due, in order of due tick then scheduling. */
    void tick() {
        List<Task> due = new ArrayList<>();
        synchronized (this) {
            currentTick++;
            while (!queue.isEmpty() && queue.peek().due <= currentTick) due.add(queue.poll());
        }
        for (Task task : due) {
            if (task.owner.isEnabled()) task.run();
        }
    }

    synchronized long currentTick() {
        return currentTick;
    }

    void shutdown() {
        async.shutdownNow();
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(plugin, task, 1);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delayTicks) {
        return schedule(plugin, task, delayTicks);
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        validate(plugin, task);
        Task asyncTask = new Task(plugin, task, false, currentTick());
        async.execute(asyncTask::run);
        return asyncTask;
    }

    @Override
    public <T> Future<T> callSyncMethod(Plugin plugin, Callable<T> task) {
        CompletableFuture<T> result = new CompletableFuture<>();
        Task scheduled = schedule(plugin, () -> {
            try {
                result.complete(task.call());
            } catch (Throwable error) {
                result.completeExceptionally(error);
            }
        }, 1);
        scheduled.future = result;
        return result;
    }

    @Override
    public void cancelTask(int taskId) {
        List<Task> matching;
        synchronized (this) {
            matching = queue.stream().filter(task -> task.id == taskId).toList();
        }
        matching.forEach(Task::cancel);
    }

    @Override
    public void cancelTasks(Plugin plugin) {
        List<Task> matching;
        synchronized (this) {
            matching = queue.stream().filter(task -> task.owner == plugin).toList();
        }
        matching.forEach(Task::cancel);
    }
}
