/*
 * Keeps each player's in-progress generation draft in a store and moves it through editing, review
 * and submission. Every public step except create and find first loads the draft through require,
 * which checks existence, ownership and expiry, then checks the state that step expects. Changes
 * are written as a compare-and-replace against the loaded copy, so of two concurrent edits to one
 * draft only one can succeed and the other gets draft_changed. Review-time control changes step
 * through fixed option lists, wrapping at either end.
 */
package ke.ric.generation;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Supplier;

public final class GenerationDraftService {
  public enum Control { PALETTE, CONTENT_SIZE, OUTLINE, OUTLINE_WEIGHT, DETAIL }
  /**
   * Unchecked error whose message and code() both carry a short machine-readable reason such as
   * draft_not_found or draft_changed.
   */
  public static final class DraftAccessException extends IllegalStateException { private final String code; public DraftAccessException(String code) { super(code); this.code = code; } public String code() { return code; } }
  /**
   * Ordered option lists that cycle steps through; a control's current value must appear in its
   * list or cycling throws.
   */
  private static final List<Integer> PALETTES = List.of(8, 12, 16);
  private static final List<String> CONTENT_SIZES = List.of("small", "medium", "large");
  private static final List<String> OUTLINES = List.of("none", "selective_local", "full_uniform", "full_local");
  private static final List<String> OUTLINE_WEIGHTS = List.of("light", "standard", "heavy");
  private static final List<String> DETAILS = List.of("simplify", "preserve");
  private final GenerationDraftStore store; private final Clock clock; private final Duration lifetime; private final Supplier<String> nonceSupplier;
  public GenerationDraftService(GenerationDraftStore store, Clock clock, Duration lifetime, Supplier<String> nonceSupplier) { this.store = store; this.clock = clock; this.lifetime = lifetime; this.nonceSupplier = nonceSupplier; if (lifetime.isZero() || lifetime.isNegative()) throw new IllegalArgumentException("draft lifetime must be positive"); }
  /**
   * First deletes the player's earlier drafts that are not SUBMITTED or CANCELLED, so the new
   * draft replaces any open one. It then saves a fresh EDITING draft whose id comes from the nonce
   * supplier and whose expiry is now plus the lifetime.
   */
  public GenerationDraft create(UUID playerId, String playerName, GenerationDraftSeed seed, GenerationEntryPoint entryPoint) { Instant now = clock.instant(); store.loadAll().stream().filter(existing -> existing.playerId().equals(playerId) && existing.state() != GenerationDraft.State.SUBMITTED && existing.state() != GenerationDraft.State.CANCELLED).forEach(existing -> store.delete(existing.id())); GenerationDraft draft = new GenerationDraft(nonceSupplier.get(), playerId, playerName, seed.prompt(), seed.itemBehavior(), seed.controls(), entryPoint, now, now.plus(lifetime), GenerationDraft.State.EDITING); store.save(draft); return draft; }
  public Optional<GenerationDraft> find(String id) { return store.find(id); }
  /**
   * Replaces only the prompt, keeping the draft's stored item behaviour and controls, and moves
   * the draft to REVIEW.
   */
  public GenerationDraft review(String id, UUID playerId, String prompt) { GenerationDraft draft = require(id, playerId); return review(draft, new GenerationDraftSeed(prompt, draft.itemBehavior(), draft.controls())); }
  public GenerationDraft review(String id, UUID playerId, GenerationDraftSeed seed) { GenerationDraft draft = require(id, playerId); return review(draft, seed); }

  /**
   * Allowed from EDITING or REVIEW; any other state throws draft_not_editable. The whole seed is
   * swapped in and the state becomes REVIEW.
   */
  private GenerationDraft review(GenerationDraft draft, GenerationDraftSeed seed) { if (draft.state() != GenerationDraft.State.EDITING && draft.state() != GenerationDraft.State.REVIEW) throw new DraftAccessException("draft_not_editable"); return replace(draft, draft.withSeed(seed, GenerationDraft.State.REVIEW)); }
  /**
   * Works only in REVIEW. It rebuilds the controls with just the chosen field stepped once and
   * keeps the prompt unchanged.
   */
  public GenerationDraft cycle(String id, UUID playerId, Control control, int direction) { GenerationDraft draft = require(id, playerId); if (draft.state() != GenerationDraft.State.REVIEW) throw new DraftAccessException("draft_not_in_review"); GenerationControls current = draft.controls(); GenerationControls next = switch (control) {
    case PALETTE -> new GenerationControls(cycle(PALETTES, current.palette(), direction), current.contentSize(), current.outline(), current.outlineWeight(), current.detail());
    case CONTENT_SIZE -> new GenerationControls(current.palette(), cycle(CONTENT_SIZES, current.contentSize(), direction), current.outline(), current.outlineWeight(), current.detail());
    case OUTLINE -> new GenerationControls(current.palette(), current.contentSize(), cycle(OUTLINES, current.outline(), direction), current.outlineWeight(), current.detail());
    case OUTLINE_WEIGHT -> new GenerationControls(current.palette(), current.contentSize(), current.outline(), cycle(OUTLINE_WEIGHTS, current.outlineWeight(), direction), current.detail());
    case DETAIL -> new GenerationControls(current.palette(), current.contentSize(), current.outline(), current.outlineWeight(), cycle(DETAILS, current.detail(), direction));
  }; return replace(draft, draft.withPromptAndControls(draft.prompt(), next, GenerationDraft.State.REVIEW)); }
  /**
   * Moves REVIEW to SUBMITTING. rejectSubmission sends it back to REVIEW and completeSubmission
   * deletes it, and both accept only SUBMITTING.
   */
  public GenerationDraft beginSubmission(String id, UUID playerId) { GenerationDraft draft = require(id, playerId); if (draft.state() != GenerationDraft.State.REVIEW) throw new DraftAccessException("draft_not_in_review"); return replace(draft, draft.withState(GenerationDraft.State.SUBMITTING)); }
  public void rejectSubmission(String id, UUID playerId) { GenerationDraft draft = require(id, playerId); if (draft.state() != GenerationDraft.State.SUBMITTING) throw new DraftAccessException("draft_not_submitting"); replace(draft, draft.withState(GenerationDraft.State.REVIEW)); }
  public void completeSubmission(String id, UUID playerId) { GenerationDraft draft = require(id, playerId); if (draft.state() != GenerationDraft.State.SUBMITTING) throw new DraftAccessException("draft_not_submitting"); store.delete(id); }
  /**
   * Deletes the draft in any state once the ownership and expiry checks pass.
   */
  public void cancel(String id, UUID playerId) { require(id, playerId); store.delete(id); }

  /**
   * Checks run in a fixed order: missing, then foreign owner, then expiry. An expired draft is
   * deleted only after ownership is confirmed, so a lookup by another player never removes it.
   */
  private GenerationDraft require(String id, UUID playerId) { GenerationDraft draft = store.find(id).orElseThrow(() -> new DraftAccessException("draft_not_found")); if (!draft.playerId().equals(playerId)) throw new DraftAccessException("draft_not_owned"); if (draft.expired(clock.instant())) { store.delete(id); throw new DraftAccessException("draft_expired"); } return draft; }
  /**
   * Writes update only if the store still holds expected; otherwise it throws draft_changed and
   * writes nothing.
   */
  private GenerationDraft replace(GenerationDraft expected, GenerationDraft update) { if (!store.replaceIfUnchanged(expected, update)) throw new DraftAccessException("draft_changed"); return update; }
  /**
   * Any negative direction steps back one and zero or positive steps forward one, with floorMod
   * wrapping. Example: outline none is index 0, and direction -1 gives floorMod(-1, 4) = 3, which
   * is full_local. Going forward from full_local gives floorMod(4, 4) = 0, back to none.
   */
  private static <T> T cycle(List<T> values, T current, int direction) { int index = values.indexOf(current); if (index < 0) throw new IllegalArgumentException("current control value is invalid"); return values.get(Math.floorMod(index + (direction < 0 ? -1 : 1), values.size())); }
}
