/*
 * Renews expired preview URLs by polling the generation gateway for a queued bundle's job and
 * handing a complete status to PreviewService.refreshUrls. Failures go to the injected error
 * policy, which chooses between pausing, abandoning the bundle, or a retry that bumps the stored
 * attempt count and is scheduled with backoff. Three concurrent per-player collections coordinate
 * this: inFlight allows one poll at a time, resumeRequested records refresh calls that arrive
 * during a poll, and retryScheduled holds at most one pending retry token.
 */
package ke.ric.preview;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Consumer;

import ke.ric.generation.BackoffPolicy;
import ke.ric.generation.GenerationGateway;
import ke.ric.generation.GenerationJobStatus;
import ke.ric.generation.GenerationService;

public final class PreviewRefreshService {
    @FunctionalInterface
    public interface Scheduler {
        void schedule(Runnable task, long delayMillis);
    }

    private final GenerationGateway gateway;
    private final PreviewService previews;
    private final Scheduler scheduler;
    private final BackoffPolicy backoff;
    private final BiFunction<UUID, Throwable, GenerationService.ErrorDisposition> errorPolicy;
    private final Consumer<UUID> readyHandler;
    private final BiConsumer<UUID, String> abandonedHandler;
    private final Set<UUID> inFlight = ConcurrentHashMap.newKeySet();
    private final Map<UUID, Object> retryScheduled = new ConcurrentHashMap<>();
    private final Set<UUID> resumeRequested = ConcurrentHashMap.newKeySet();

    public PreviewRefreshService(GenerationGateway gateway, PreviewService previews,
            Scheduler scheduler, BackoffPolicy backoff,
            BiFunction<UUID, Throwable, GenerationService.ErrorDisposition> errorPolicy,
            Consumer<UUID> readyHandler) {
        this(gateway, previews, scheduler, backoff, errorPolicy, readyHandler, (playerId, reason) -> {});
    }

    public PreviewRefreshService(GenerationGateway gateway, PreviewService previews,
            Scheduler scheduler, BackoffPolicy backoff,
            BiFunction<UUID, Throwable, GenerationService.ErrorDisposition> errorPolicy,
            Consumer<UUID> readyHandler, BiConsumer<UUID, String> abandonedHandler) {
        this.gateway = gateway;
        this.previews = previews;
        this.scheduler = scheduler;
        this.backoff = backoff;
        this.errorPolicy = errorPolicy;
        this.readyHandler = readyHandler;
        this.abandonedHandler = abandonedHandler;
    }

    public void refresh(UUID playerId) {
        PreviewBundle queued = previews.queued(playerId);
        // Nothing is done for a player without a bundle or with a quarantined one.
        if (queued == null || queued.abandonedReason() != null) return;
        // A call made while a poll is running is remembered instead of starting a second poll. It
        // is replayed only when that poll ends with PAUSE.
        if (!inFlight.add(playerId)) {
            resumeRequested.add(playerId);
            return;
        }
        // Starting a poll cancels any pending retry, because that retry's task will find its token
        // gone and do nothing.
        retryScheduled.remove(playerId);
        gateway.poll(queued.generationId()).whenComplete((status, error) -> {
            boolean replayPausedResume = false;
            try {
                // error is checked first because status is null when the poll failed.
                if (error == null && status.status() == GenerationJobStatus.COMPLETE) {
                    previews.refreshUrls(playerId, status);
                    readyHandler.accept(playerId);
                    return;
                }
                // A poll that succeeded but is not complete is treated as an error, so the policy
                // decides its outcome too.
                Throwable cause = error == null
                        ? new IllegalStateException("generation assets are not complete")
                        : unwrap(error);
                GenerationService.ErrorDisposition disposition =
                        errorPolicy.apply(playerId, cause);
                if (disposition == GenerationService.ErrorDisposition.PAUSE) {
                    replayPausedResume = true;
                    return;
                }
                if (disposition == GenerationService.ErrorDisposition.ABANDON) {
                    // A null or blank message is replaced with a fixed reason because
                    // PreviewBundle rejects a blank abandon reason.
                    String reason = cause.getMessage() == null || cause.getMessage().isBlank()
                            ? "Preview refresh was permanently rejected" : cause.getMessage();
                    previews.quarantine(playerId, reason);
                    abandonedHandler.accept(playerId, reason);
                    return;
                }
                // The bundle is reloaded because it may have been removed while the poll ran. For
                // example, a stored attempt of 2 becomes 3, and the retry delay is taken for
                // attempt 3.
                PreviewBundle current = previews.queued(playerId);
                if (current == null) return;
                int attempt = current.refreshAttempt() + 1;
                previews.setRefreshAttempt(playerId, attempt);
                scheduleRetry(playerId, attempt);
            } finally {
                // Clearing inFlight before the replay lets the nested refresh call take the slot
                // again; any pending request is consumed either way.
                inFlight.remove(playerId);
                boolean requested = resumeRequested.remove(playerId);
                if (replayPausedResume && requested) {
                    refresh(playerId);
                }
            }
        });
    }

    public void resumeOnline() {
        previews.queued().stream()
                .filter(bundle -> bundle.abandonedReason() == null && previews.isOnline(bundle.playerId()))
                .forEach(bundle -> {
                    // Bundles with no failed attempts are polled now; the others wait for the
                    // backoff of their stored attempt.
                    if (bundle.refreshAttempt() == 0) {
                        refresh(bundle.playerId());
                    } else {
                        scheduleRetry(bundle.playerId(), bundle.refreshAttempt());
                    }
                });
    }

    private void scheduleRetry(UUID playerId, int attempt) {
        // Only one retry is pending per player, and later calls are ignored until it fires. Each
        // task holds its own token, so a task superseded by a poll never takes a newer retry's flag.
        Object token = new Object();
        if (retryScheduled.putIfAbsent(playerId, token) != null) return;
        scheduler.schedule(() -> {
            if (!retryScheduled.remove(playerId, token)) return;
            if (previews.isOnline(playerId)) {
                refresh(playerId);
            }
        }, backoff.delayMillis(attempt, 0L));
    }

    private Throwable unwrap(Throwable error) {
        Throwable current = error;
        while (current instanceof CompletionException && current.getCause() != null) {
            current = current.getCause();
        }
        return current;
    }
}
