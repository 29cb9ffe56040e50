package ke.ric.minting;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

/** Runs a call on the server thread, from any thread, and hands back its result. */
public final class BukkitThreadCalls {
    private static final long TIMEOUT_SECONDS = 30L;

    private BukkitThreadCalls() {
    }

    /**
     * Runs directly when already on the server thread; otherwise the scheduler runs it there and
     * this waits a bounded time. Failures are rethrown unchecked.
     */
    public static <T> T call(Plugin plugin, Callable<T> callable) {
        try {
            if (Bukkit.isPrimaryThread()) {
                return callable.call();
            }
            return plugin.getServer().getScheduler().callSyncMethod(plugin, callable)
                    .get(TIMEOUT_SECONDS, TimeUnit.SECONDS);
        } catch (ExecutionException error) {
            throw unchecked(error.getCause());
        } catch (InterruptedException error) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("interrupted while waiting for the server thread", error);
        } catch (TimeoutException error) {
            throw new IllegalStateException("the server thread did not answer in time", error);
        } catch (Exception error) {
            throw unchecked(error);
        }
    }

    private static RuntimeException unchecked(Throwable error) {
        return error instanceof RuntimeException runtime ? runtime : new IllegalStateException(
                error.getMessage() == null ? error.getClass().getSimpleName() : error.getMessage(), error);
    }
}
