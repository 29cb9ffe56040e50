/*
 * Immutable description of the client behind a generation request. The constructor turns version
 * and backend fields into trimmed text or "unknown", and player fields into trimmed text or null,
 * rejecting anything over 128 characters.
 */
package ke.ric.generation;

public record ClientGenerationContext(
    String pluginVersion,
    String paperVersion,
    String mintBackend,
    String playerUuid,
    String playerName) {

  public static ClientGenerationContext unknown() {
    return new ClientGenerationContext("unknown", "unknown", "unknown", null, null);
  }

  public ClientGenerationContext {

    pluginVersion = bounded(pluginVersion, "unknown");
    paperVersion = bounded(paperVersion, "unknown");
    mintBackend = bounded(mintBackend, "unknown");
    playerUuid = nullable(playerUuid);
    playerName = nullable(playerName);
  }

  /**
   * Null, empty or whitespace-only input becomes the fallback, and the length limit applies after
   * trimming.
   */
  private static String bounded(String value, String fallback) {
    value = value == null ? fallback : value.trim();
    if (value.isEmpty()) {

      value = fallback;
    }
    if (value.length() > 128) {

      throw new IllegalArgumentException("client context value is too long");
    }
    return value;
  }

  /**
   * Uses the same trimming and limit, but blank input maps to null so absent player data stays
   * absent.
   */
  private static String nullable(String value) {
    if (value == null) {

      return null;
    }
    value = value.trim();
    if (value.isEmpty()) {

      return null;
    }
    if (value.length() > 128) {

      throw new IllegalArgumentException("client context value is too long");
    }
    return value;
  }
}
