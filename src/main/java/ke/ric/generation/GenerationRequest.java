/*
 * Immutable request sent to the gateway. It normalizes and validates its fields in one compact
 * constructor, and every shorter constructor routes through it.
 */
package ke.ric.generation;

import java.util.Objects;
import java.util.UUID;

public record GenerationRequest(
  UUID playerId,
  String playerName,
  String prompt,
  GenerationControls controls,
  String itemBehavior,
  String capabilitySpec,
  String idempotencyKey,
  GenerationEntryPoint entryPoint,
  ClientGenerationContext clientContext) {
  public static final String SAFE_BASIC_CAPABILITY = "{\"kind\":\"basic\",\"base_material\":\"PAPER\",\"max_stack_size\":64}";

  /**
   * Generates a random idempotency key, so two calls with equal arguments produce requests with
   * different keys.
   */
  public GenerationRequest(UUID playerId, String playerName, String prompt, GenerationControls controls, String capabilitySpec) {
    this(playerId, playerName, prompt, controls, "", capabilitySpec, UUID.randomUUID().toString(), GenerationEntryPoint.UNKNOWN, ClientGenerationContext.unknown());
  }

  /**
   * The shorter forms fill item behaviour with empty, the entry point with UNKNOWN and the client
   * context with an unknown one.
   */
  public GenerationRequest(
    UUID playerId,
    String playerName,
    String prompt,
    GenerationControls controls,
    String capabilitySpec,
    String idempotencyKey) {
    this(playerId, playerName, prompt, controls, "", capabilitySpec, idempotencyKey, GenerationEntryPoint.UNKNOWN, ClientGenerationContext.unknown());
  }

  public GenerationRequest(
    UUID playerId,
    String playerName,
    String prompt,
    GenerationControls controls,
    String itemBehavior,
    String capabilitySpec,
    String idempotencyKey) {
    this(playerId, playerName, prompt, controls, itemBehavior, capabilitySpec, idempotencyKey, GenerationEntryPoint.UNKNOWN, ClientGenerationContext.unknown());
  }

  public GenerationRequest {
    Objects.requireNonNull(playerId, "playerId");
    Objects.requireNonNull(playerName, "playerName");
    prompt = prompt == null ? "" : prompt.trim();
    // The prompt is trimmed before the 1 to 500 length check, so a prompt of only whitespace
    // fails.
    if (prompt.isEmpty() || prompt.length() > 500) throw new IllegalArgumentException("prompt must be 1 to 500 characters");
    Objects.requireNonNull(controls, "controls");
    itemBehavior = itemBehavior == null ? "" : itemBehavior.trim();
    if (itemBehavior.length() > 500) throw new IllegalArgumentException("item behaviour must be at most 500 characters");
    // The key is not trimmed. It must contain a non-whitespace character and be at most 128
    // characters in total, padding included.
    if (idempotencyKey == null || idempotencyKey.isBlank() || idempotencyKey.length() > 128) throw new IllegalArgumentException("idempotency key must be 1 to 128 characters");
    // A null entry point or client context is replaced with its unknown default instead of being
    // rejected.
    entryPoint = entryPoint == null ? GenerationEntryPoint.UNKNOWN : entryPoint;
    clientContext = clientContext == null ? ClientGenerationContext.unknown() : clientContext;
  }
}
