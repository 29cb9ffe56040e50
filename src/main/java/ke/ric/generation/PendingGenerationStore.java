package ke.ric.generation;

import java.util.List;

/**
 * Durable store for pending generation jobs.
 */
public interface PendingGenerationStore {
    List<PendingGeneration> loadAll();

    void save(PendingGeneration generation);

    void delete(String persistenceId);

    /**
     * Conditional methods return false and change nothing when the stored entry no longer equals
     * expected.
     */
    boolean replaceIfUnchanged(PendingGeneration expected, PendingGeneration update);

    boolean deleteIfUnchanged(PendingGeneration expected);

    /**
     * Runs the completion before the queued job is removed, under the store lock.
     */
    boolean completeIfUnchanged(PendingGeneration expected, Runnable completion);
}
