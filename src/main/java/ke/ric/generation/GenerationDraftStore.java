/*
 * Persistence for drafts. replaceIfUnchanged is the compare-and-replace the draft service relies
 * on to reject concurrent edits.
 */
package ke.ric.generation;

import java.util.List;
import java.util.Optional;

public interface GenerationDraftStore {
  List<GenerationDraft> loadAll();
  Optional<GenerationDraft> find(String id);
  void save(GenerationDraft draft);
  void delete(String id);
  boolean replaceIfUnchanged(GenerationDraft expected, GenerationDraft replacement);
}
