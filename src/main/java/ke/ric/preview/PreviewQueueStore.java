/*
 * Loads, saves and deletes queued preview bundles keyed by player id.
 */
package ke.ric.preview;

import java.util.List;
import java.util.UUID;

public interface PreviewQueueStore {
    PreviewBundle load(UUID playerId);

    void save(PreviewBundle bundle);

    void delete(UUID playerId);

    List<PreviewBundle> loadAll();
}
