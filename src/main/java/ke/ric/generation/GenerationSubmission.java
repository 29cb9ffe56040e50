/*
 * Immutable reply to a submission: job id, status, remaining count, retry delay.
 */
package ke.ric.generation;

public record GenerationSubmission(String jobId, GenerationJobStatus status, int remaining, long retryAfterMillis) {
}
