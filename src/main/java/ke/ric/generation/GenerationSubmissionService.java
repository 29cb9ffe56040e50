/*
 * Runs one draft submission against the draft service: begin, dispatch, then complete on
 * acceptance or reject otherwise. A thrown runtime exception also rejects the draft and is then
 * rethrown.
 */
package ke.ric.generation;

import java.util.UUID;

public final class GenerationSubmissionService {
    private final GenerationDraftService drafts;

    public GenerationSubmissionService(GenerationDraftService drafts) {
        this.drafts = drafts;
    }

    public boolean submit(String draftId, UUID playerId, Dispatcher dispatcher) {
        GenerationDraft submitting = drafts.beginSubmission(draftId, playerId);
        boolean accepted;
        try {
            accepted = dispatcher.dispatch(submitting);
        } catch (RuntimeException exception) {
            drafts.rejectSubmission(draftId, playerId);
            throw exception;
        }
        if (accepted) {
            drafts.completeSubmission(draftId, playerId);
        } else {
            drafts.rejectSubmission(draftId, playerId);
        }
        return accepted;
    }

    @FunctionalInterface
    public interface Dispatcher {
        boolean dispatch(GenerationDraft draft);
    }
}
