package ke.ric.minting;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import ke.ric.nexo.AtomicNexoInstaller;
import ke.ric.nexo.PairedReloadGate;

import org.bukkit.Bukkit;
import org.bukkit.event.Event;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;

/**
 * Reloads an item backend through its console command and waits until it has loaded its items and
 * then generated its pack. The backend's event classes are known only by reflection, so they are
 * registered through registerEvent. Every such full reload, requested here or not, yields a new
 * load token, kept in an ack file in Conjure's data folder so it survives restarts.
 */
public final class ReflectiveReloadCoordinator implements Listener {
    /** A full reload that has not finished within this many seconds fails the waiting callers. */
    private static final long TIMEOUT_SECONDS = 120L;

    private final Plugin plugin;
    private final String backendName;
    private final String reloadCommand;
    private final Path ackFile;
    private final PairedReloadGate gate;
    private final List<CompletableFuture<Void>> waiting = new ArrayList<>();

    public ReflectiveReloadCoordinator(Plugin plugin,
                                       String backendName,
                                       Class<? extends Event> loadedEvent,
                                       Class<? extends Event> packEvent,
                                       String reloadCommand,
                                       String ackFileName) {
        this.plugin = plugin;
        this.backendName = backendName;
        this.reloadCommand = reloadCommand;
        this.ackFile = plugin.getDataFolder().toPath().resolve(ackFileName);
        this.gate = new PairedReloadGate(readToken(ackFile));
        // The executors check the type, since a handler list may also deliver subclasses.
        Bukkit.getPluginManager().registerEvent(loadedEvent, this, EventPriority.MONITOR, (listener, event) -> {
            if (loadedEvent.isInstance(event)) {
                gate.itemsLoaded();
            }
        }, plugin);
        Bukkit.getPluginManager().registerEvent(packEvent, this, EventPriority.MONITOR, (listener, event) -> {
            if (packEvent.isInstance(event)) {
                packGenerated();
            }
        }, plugin);
    }

    /**
     * Runs the reload command as the console on the server thread. The stage completes at the next
     * token change and fails when the command is refused or the wait runs out.
     */
    public CompletionStage<Void> reloadAndAwaitReady() {
        CompletableFuture<Void> ready = new CompletableFuture<>();
        synchronized (waiting) {
            waiting.add(ready);
        }
        Bukkit.getScheduler().runTask(plugin, () -> {
            // An items-loaded signal seen before this reload must not pair with its pack event.
            gate.reset();
            try {
                if (!Bukkit.dispatchCommand(Bukkit.getConsoleSender(), reloadCommand)) {
                    ready.completeExceptionally(new IllegalStateException(
                            backendName + " did not accept /" + reloadCommand));
                }
            } catch (RuntimeException error) {
                ready.completeExceptionally(error);
            }
        });
        return ready.orTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS).handle((ignored, error) -> {
            synchronized (waiting) {
                waiting.remove(ready);
            }
            if (error instanceof TimeoutException) {
                throw new IllegalStateException(backendName + " did not finish reloading within "
                        + TIMEOUT_SECONDS + " seconds");
            }
            if (error != null) {
                throw error instanceof CompletionException completion ? completion : new CompletionException(error);
            }
            return null;
        });
    }

    /** The token of the last full reload; it stays the same until the next one. */
    public String loadToken() {
        return gate.token();
    }

    private void packGenerated() {
        String previous = gate.token();
        // The gate ignores a pack event that no items-loaded event preceded.
        gate.packGenerated(UUID.randomUUID().toString());
        String token = gate.token();
        if (token.equals(previous)) {
            return;
        }
        writeToken(token);
        List<CompletableFuture<Void>> done;
        synchronized (waiting) {
            done = List.copyOf(waiting);
            waiting.clear();
        }
        done.forEach(future -> future.complete(null));
    }

    /** A missing, blank or unreadable ack file starts from a fixed token. */
    private static String readToken(Path ackFile) {
        try {
            String token = Files.isRegularFile(ackFile) ? Files.readString(ackFile, StandardCharsets.UTF_8).trim() : "";
            return token.isEmpty() ? "initial" : token;
        } catch (IOException error) {
            return "initial";
        }
    }

    /**
     * The token is written through a stage file moved into place, so the ack file is never seen
     * half-written. The reload itself did finish, so a write failure is only logged.
     */
    private void writeToken(String token) {
        try {
            AtomicNexoInstaller.replace(ackFile, token.getBytes(StandardCharsets.UTF_8));
        } catch (IOException error) {
            plugin.getLogger().warning("Could not record the " + backendName + " reload token: " + error.getMessage());
        }
    }
}
