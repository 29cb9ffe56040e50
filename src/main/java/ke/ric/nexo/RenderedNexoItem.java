/*
 * Immutable rendered item holding identity keys, texture and config paths, PNG bytes and YAML
 * text.
 */
package ke.ric.nexo;

import java.nio.file.Path;
import java.util.Arrays;

public record RenderedNexoItem(
    String itemId,
    String ownerKey,
    String payloadKey,
    Path textureRelativePath,
    Path configRelativePath,
    byte[] texturePng,
    String yaml) {
  public RenderedNexoItem {
    if (itemId == null
        || ownerKey == null
        || payloadKey == null
        || textureRelativePath == null
        || configRelativePath == null
        || texturePng == null
        || yaml == null) {
      throw new IllegalArgumentException("rendered item fields are required");
    }
    // Only the three identity strings are checked for blank; empty paths, bytes or YAML pass.
    if (itemId.isBlank() || ownerKey.isBlank() || payloadKey.isBlank()) {
      throw new IllegalArgumentException("rendered item identity fields must not be blank");
    }
    // Copying here and in the accessor stops callers from changing the stored PNG array.
    texturePng = Arrays.copyOf(texturePng, texturePng.length);
  }

  @Override
  public byte[] texturePng() {
    return Arrays.copyOf(texturePng, texturePng.length);
  }
}
