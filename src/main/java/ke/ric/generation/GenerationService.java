/*
 * Drives generation jobs from submission to a final status. submit persists an intent before
 * calling the gateway, so resumeUnfinished can pick up unsent intents later. An accepted intent
 * gets a job id and enters a poll loop that reschedules itself with backoff until the status is
 * terminal, then hands the result to the terminal handler. Store writes are compare-and-replace,
 * so a record changed elsewhere stops its chain. Concurrent sets record which ids own a poll chain
 * or a retry timer, and resume requests that arrive meanwhile are kept and replayed when the owner
 * finishes.
 */
package ke.ric.generation;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;

public final class GenerationService {
  private final GenerationGateway gateway;
  private final PendingGenerationStore store;
  private final Scheduler scheduler;
  private final TerminalHandler terminalHandler;
  private final BackoffPolicy backoff;
  private final ErrorHandler errorHandler;

  public enum ErrorDisposition { RETRY, PAUSE, ABANDON }

  @FunctionalInterface
  public interface Scheduler { void schedule(Runnable task, long delayMillis); }

  @FunctionalInterface
  public interface TerminalHandler { void handle(PendingGeneration pending, GenerationStatus status); }

  @FunctionalInterface
  public interface ErrorHandler { ErrorDisposition handle(PendingGeneration pending, Throwable error); }
  /**
   * Ids whose poll chain is scheduled or running. Adding an id claims ownership, so only one chain
   * polls each id.
   */
  private final Set<String> scheduled = ConcurrentHashMap.newKeySet();
  /**
   * Ids that asked to be polled while another chain owned them.
   */
  private final Set<String> pollResumeRequested = ConcurrentHashMap.newKeySet();
  /**
   * In-flight gateway submissions by id; concurrent callers share one future instead of sending
   * twice.
   */
  private final ConcurrentHashMap<String, CompletableFuture<PendingGeneration>> submissions = new ConcurrentHashMap<>();
  /**
   * Ids with a submission retry timer pending.
   */
  private final Set<String> submissionScheduled = ConcurrentHashMap.newKeySet();
  /**
   * Ids whose resume arrived during an in-flight submission; these are replayed after the
   * submission settles.
   */
  private final Set<String> submissionResumeRequested = ConcurrentHashMap.newKeySet();

  public GenerationService(
    GenerationGateway gateway,
    PendingGenerationStore store,
    Scheduler scheduler,
    TerminalHandler terminalHandler,
    BackoffPolicy backoff) {
    this(gateway, store, scheduler, terminalHandler, backoff, (pending, error) -> ErrorDisposition.RETRY);
  }

  public GenerationService(
    GenerationGateway gateway,
    PendingGenerationStore store,
    Scheduler scheduler,
    TerminalHandler terminalHandler,
    BackoffPolicy backoff,
    ErrorHandler errorHandler) {
    this.gateway = gateway;
    this.store = store;
    this.scheduler = scheduler;
    this.terminalHandler = terminalHandler;
    this.backoff = backoff;
    this.errorHandler = errorHandler;
  }

  public CompletionStage<PendingGeneration> submit(GenerationRequest request) {
    PendingGeneration intent = PendingGeneration.submissionIntent(
      UUID.randomUUID().toString(), request.idempotencyKey(), request.playerId(), request.playerName(),
      request.prompt(), request.controls(), request.itemBehavior(), request.capabilitySpec(),
      request.entryPoint(), request.clientContext());
    // Saved before the gateway call, so a crash after sending still leaves a record to resume.
    store.save(intent);
    return submitPersisted(intent);
  }

  public void resumeUnfinished() {
    store.loadAll().forEach(pending -> {
      // No job id means the gateway never accepted the intent, so it is submitted again; otherwise
      // polling restarts.
      if (pending.jobId() == null) submitPersisted(pending);
      else schedule(pending, 0);
    });
  }

  public boolean hasUnfinishedFor(UUID playerId) {
    // Counts any stored record for the player, whether it still awaits a job id or is being
    // polled.
    return store.loadAll().stream().anyMatch(pending -> pending.playerId().equals(playerId));
  }

  private CompletionStage<PendingGeneration> submitPersisted(PendingGeneration intent) {
    // A pending retry timer will submit this intent, so the caller gets the intent back unchanged
    // instead of starting a second call.
    if (submissionScheduled.contains(intent.persistenceId())) {
      return CompletableFuture.completedFuture(intent);
    }
    return startSubmission(intent, true);
  }

  private CompletionStage<PendingGeneration> startSubmission(
    PendingGeneration intent, boolean coalesceResume) {
    CompletableFuture<PendingGeneration> gate = new CompletableFuture<>();
    // putIfAbsent lets only one caller send. The others get the existing future, and callers that
    // are resuming also flag a replay.
    CompletableFuture<PendingGeneration> existing = submissions.putIfAbsent(
      intent.persistenceId(), gate);
    if (existing != null) {
      if (coalesceResume) submissionResumeRequested.add(intent.persistenceId());
      return existing;
    }
    gateway.submit(intent.request()).whenComplete((result, error) -> {
      if (error == null) {
        PendingGeneration accepted = intent.accepted(result.jobId());
        // If the stored record changed meanwhile, no polling starts. Otherwise the server's
        // retryAfter hint shapes the first delay.
        if (store.replaceIfUnchanged(intent, accepted)) schedule(accepted, result.retryAfterMillis());
        // The two-argument remove drops only this call's own gate. Doing it before completing
        // means code reacting to completion finds no in-flight entry for the id.
        submissions.remove(intent.persistenceId(), gate);
        gate.complete(accepted);
        replayRequestedSubmission(intent.persistenceId());
        return;
      }
      Throwable cause = unwrap(error);
      ErrorDisposition disposition = errorHandler.handle(intent, cause);
      // ABANDON drops the record, RETRY persists the next attempt and arms a timer, and PAUSE
      // leaves the record for a later resume.
      if (disposition == ErrorDisposition.ABANDON) store.deleteIfUnchanged(intent);
      if (disposition == ErrorDisposition.RETRY) {
        PendingGeneration retry = intent.nextAttempt();
        if (store.replaceIfUnchanged(intent, retry)) scheduleSubmission(retry);
      }
      submissions.remove(intent.persistenceId(), gate);
      gate.completeExceptionally(cause);
      replayRequestedSubmission(intent.persistenceId());
    });
    return gate;
  }

  private void scheduleSubmission(PendingGeneration retry) {
    // add tests and marks in one step, so a second retry for the same id is dropped while one is
    // pending.
    if (!submissionScheduled.add(retry.persistenceId())) return;
    // The task clears its marker first and returns if the marker was already cleared. It then
    // submits only if the store still holds this exact retry record. The delay comes from backoff
    // with no server hint.
    try {
      scheduler.schedule(
        () -> { if (!submissionScheduled.remove(retry.persistenceId())) return; if (store.loadAll().contains(retry)) startSubmission(retry, false); },
        backoff.delayMillis(retry.pollAttempt(), 0));
    } catch (RuntimeException exception) {
      // Clearing the marker on failure lets a later retry be scheduled.
      submissionScheduled.remove(retry.persistenceId());
      throw exception;
    }
  }

  private void replayRequestedSubmission(String persistenceId) {
    // Skipped when no resume was requested or a retry timer will handle the id. The record is
    // reloaded so the replay acts on its current state.
    if (!submissionResumeRequested.remove(persistenceId)
      || submissionScheduled.contains(persistenceId)) return;
    store.loadAll().stream().filter(pending -> pending.persistenceId().equals(persistenceId)).findFirst()
      .ifPresent(pending -> {
        if (pending.jobId() == null) startSubmission(pending, false);
        else schedule(pending, 0);
      });
  }

  private void schedule(PendingGeneration pending, long serverHint) {
    // Another chain owns this id, so the request is noted for releasePollOwnership to replay.
    if (!scheduled.add(pending.persistenceId())) {
      pollResumeRequested.add(pending.persistenceId());
      return;
    }
    scheduleOwned(pending, serverHint);
  }

  private void scheduleOwned(PendingGeneration pending, long serverHint) {
    pollResumeRequested.remove(pending.persistenceId());
    long delay = backoff.delayMillis(pending.pollAttempt(), serverHint);
    try {
      scheduler.schedule(() -> poll(pending), delay);
    } catch (RuntimeException exception) {
      // Ownership is given up if scheduling fails, so a later schedule call can claim it.
      scheduled.remove(pending.persistenceId());
      throw exception;
    }
  }

  private void poll(PendingGeneration pending) {
    gateway.poll(pending.jobId()).whenComplete((result, error) -> {
      if (error != null) {
        ErrorDisposition disposition = errorHandler.handle(pending, unwrap(error));
        // PAUSE releases ownership and replays any pending resume. ABANDON deletes the record and
        // releases without a replay. Anything else persists the next attempt and keeps ownership,
        // or releases if the record changed.
        if (disposition == ErrorDisposition.PAUSE) {
          releasePollOwnership(pending.persistenceId(), true);
        } else if (disposition == ErrorDisposition.ABANDON) {
          store.deleteIfUnchanged(pending);
          releasePollOwnership(pending.persistenceId(), false);
        } else {
          PendingGeneration next = pending.nextAttempt();
          if (store.replaceIfUnchanged(pending, next)) scheduleOwned(next, 0);
          else releasePollOwnership(pending.persistenceId(), true);
        }
        return;
      }
      if (result.status().terminal()) {
        try {
          // The handler runs as a callback of completeIfUnchanged. If either throws, the poll is
          // retried as a failed attempt.
          store.completeIfUnchanged(pending, () -> terminalHandler.handle(pending, result));
          releasePollOwnership(pending.persistenceId(), false);
        } catch (RuntimeException exception) {
          PendingGeneration next = pending.nextAttempt();
          if (store.replaceIfUnchanged(pending, next)) scheduleOwned(next, 0);
          else releasePollOwnership(pending.persistenceId(), true);
        }
        return;
      }
      // The job is not terminal yet, so the attempt advances and the next poll waits for the
      // server's retry hint.
      PendingGeneration next = pending.nextAttempt();
      if (store.replaceIfUnchanged(pending, next)) {
        scheduleOwned(next, result.retryAfterMillis());
      } else {
        releasePollOwnership(pending.persistenceId(), true);
      }
    });
  }

  private void releasePollOwnership(String persistenceId, boolean replayResume) {
    // Ownership is dropped before the replay so that the schedule call below can claim it again.
    scheduled.remove(persistenceId);
    // The request is consumed even when it is not replayed, so an abandoned or completed job is
    // not resumed.
    boolean requested = pollResumeRequested.remove(persistenceId);
    if (!replayResume || !requested) return;

    // Replay a resume request that arrived while this poll still owned the schedule.
    store.loadAll().stream()
      .filter(pending -> pending.persistenceId().equals(persistenceId) && pending.jobId() != null)
      .findFirst()
      .ifPresent(pending -> schedule(pending, 0));
  }

  private Throwable unwrap(Throwable error) {
    Throwable current = error;
    // Strips nested wrappers. A CompletionException around an ExecutionException around an
    // IOException yields the IOException, and a wrapper with no cause is returned as it is.
    while ((current instanceof CompletionException || current instanceof ExecutionException)
      && current.getCause() != null) {
      current = current.getCause();
    }
    return current;
  }
}
