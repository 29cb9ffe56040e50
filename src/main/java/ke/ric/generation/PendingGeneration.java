/*
 * Holds, as an immutable record, everything needed to submit and then poll one generation job. A
 * job starts as a submission intent with no job id and attempt 0. It gains a job id through
 * accepted and counts polls through nextAttempt, each step returning a new record. request
 * rebuilds the outgoing request from the stored fields, so a resubmission carries the same
 * idempotency key.
 */
package ke.ric.generation;

import java.util.UUID;

public record PendingGeneration(
        String persistenceId,
        String idempotencyKey,
        String jobId,
        UUID playerId,
        String playerName,
        String prompt,
        GenerationControls controls,
        String itemBehavior,
        String capabilitySpec,
        int pollAttempt,
        GenerationEntryPoint entryPoint,
        ClientGenerationContext clientContext
) {
    public PendingGeneration(
            String jobId,
            UUID playerId,
            String playerName,
            String prompt,
            GenerationControls controls,
            String capabilitySpec,
            int pollAttempt
    ) {
        // Uses the job id for all three identifiers, with an empty item behavior, UNKNOWN entry
        // point and unknown client context. Example: job "abc" persists under "abc" and submits
        // with key "abc".
        this(
                jobId,
                jobId,
                jobId,
                playerId,
                playerName,
                prompt,
                controls,
                "",
                capabilitySpec,
                pollAttempt,
                GenerationEntryPoint.UNKNOWN,
                ClientGenerationContext.unknown()
        );
    }

    public static PendingGeneration submissionIntent(
            String persistenceId,
            String idempotencyKey,
            UUID playerId,
            String playerName,
            String prompt,
            GenerationControls controls,
            String itemBehavior,
            String capabilitySpec,
            GenerationEntryPoint entryPoint,
            ClientGenerationContext clientContext
    ) {
        // No job id yet: the record is created before accepted supplies one.
        return new PendingGeneration(
                persistenceId,
                idempotencyKey,
                null,
                playerId,
                playerName,
                prompt,
                controls,
                itemBehavior,
                capabilitySpec,
                0,
                entryPoint,
                clientContext
        );
    }

    public static PendingGeneration submissionIntent(
            String persistenceId,
            String idempotencyKey,
            UUID playerId,
            String playerName,
            String prompt,
            GenerationControls controls,
            String capabilitySpec
    ) {
        // Shorter form with an empty item behavior, UNKNOWN entry point and unknown client
        // context.
        return submissionIntent(
                persistenceId,
                idempotencyKey,
                playerId,
                playerName,
                prompt,
                controls,
                "",
                capabilitySpec,
                GenerationEntryPoint.UNKNOWN,
                ClientGenerationContext.unknown()
        );
    }

    public PendingGeneration accepted(String acceptedJobId) {
        // Sets the job id and resets the poll count to 0, so polling the accepted job starts at
        // its first attempt; all other fields carry over.
        return new PendingGeneration(
                persistenceId,
                idempotencyKey,
                acceptedJobId,
                playerId,
                playerName,
                prompt,
                controls,
                itemBehavior,
                capabilitySpec,
                0,
                entryPoint,
                clientContext
        );
    }

    public PendingGeneration nextAttempt() {
        // Only the poll count changes. Example: a job at attempt 2 returns a copy at attempt 3
        // with its job id unchanged.
        return new PendingGeneration(
                persistenceId,
                idempotencyKey,
                jobId,
                playerId,
                playerName,
                prompt,
                controls,
                itemBehavior,
                capabilitySpec,
                pollAttempt + 1,
                entryPoint,
                clientContext
        );
    }

    public GenerationRequest request() {
        // Built with the idempotency key, not the persistence or job id; the poll count and job id
        // are not part of the request.
        return new GenerationRequest(
                playerId,
                playerName,
                prompt,
                controls,
                itemBehavior,
                capabilitySpec,
                idempotencyKey,
                entryPoint,
                clientContext
        );
    }
}
