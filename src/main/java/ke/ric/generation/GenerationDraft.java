/*
 * Immutable record of one player's in-progress generation request and its lifecycle state. The
 * canonical constructor normalises text and enforces limits. The with-methods return copies that
 * pass through the same checks, so a state change can fail if the content no longer qualifies.
 */
package ke.ric.generation;

import java.time.Instant;
import java.util.Objects;
import java.util.UUID;

public record GenerationDraft(
    String id,
    UUID playerId,
    String playerName,
    String prompt,
    String itemBehavior,
    GenerationControls controls,
    GenerationEntryPoint entryPoint,
    Instant createdAt,
    Instant expiresAt,
    State state) {

  /**
   * Only EDITING permits a blank prompt; every other state requires one.
   */
  public enum State {

    EDITING, REVIEW, SUBMITTING, SUBMITTED, CANCELLED
  }

  /**
   * Convenience form with empty item behaviour.
   */
  public GenerationDraft(String id, UUID playerId, String playerName, String prompt, GenerationControls controls, GenerationEntryPoint entryPoint, Instant createdAt, Instant expiresAt, State state) {

    this(id, playerId, playerName, prompt, "", controls, entryPoint, createdAt, expiresAt, state);
  }

  public GenerationDraft {

    if (id == null || id.isBlank() || id.length() > 128) {

      throw new IllegalArgumentException("draft id is invalid");
    }
    Objects.requireNonNull(playerId, "playerId");

    // Null text fields become empty and all are trimmed before the length checks, so the limits
    // count trimmed characters.
    playerName = playerName == null ? "" : playerName.trim();

    prompt = prompt == null ? "" : prompt.trim();

    itemBehavior = itemBehavior == null ? "" : itemBehavior.trim();

    if (prompt.length() > 500) {

      throw new IllegalArgumentException("prompt must be at most 500 characters");
    }
    if (itemBehavior.length() > 500) {

      throw new IllegalArgumentException("item behaviour must be at most 500 characters");
    }
    Objects.requireNonNull(controls, "controls");
    Objects.requireNonNull(entryPoint, "entryPoint");
    Objects.requireNonNull(createdAt, "createdAt");
    Objects.requireNonNull(expiresAt, "expiresAt");
    Objects.requireNonNull(state, "state");
    // Equal creation and expiry times are rejected.
    if (!expiresAt.isAfter(createdAt)) {

      throw new IllegalArgumentException("draft expiry must follow creation");
    }
    if (state != State.EDITING && prompt.isBlank()) {

      throw new IllegalArgumentException("prompt must not be blank");
    }
  }

  public GenerationDraft withState(State next) {

    return new GenerationDraft(
        id, playerId, playerName, prompt, itemBehavior, controls, entryPoint, createdAt, expiresAt, next);
  }

  /**
   * Keeps the existing item behaviour; use withSeed to replace it as well.
   */
  public GenerationDraft withPromptAndControls(String nextPrompt, GenerationControls nextControls, State nextState) {

    return new GenerationDraft(
        id, playerId, playerName, nextPrompt, itemBehavior, nextControls, entryPoint, createdAt, expiresAt,
        nextState);
  }

  /**
   * Replaces prompt, behaviour and controls, while id, player, entry point and timestamps stay
   * fixed.
   */
  public GenerationDraft withSeed(GenerationDraftSeed seed, State nextState) {

    return new GenerationDraft(
        id, playerId, playerName, seed.prompt(), seed.itemBehavior(), seed.controls(), entryPoint, createdAt,
        expiresAt, nextState);
  }

  /**
   * A draft counts as expired at the exact expiry instant.
   */
  public boolean expired(Instant now) {
    return !expiresAt.isAfter(now);
  }
}
