package ke.ric.minting;

import java.nio.file.Path;
import java.util.Arrays;

/** One backend's rendered item: identity, the relative file paths, the texture and the config text. */
public record RenderedMintItem(
        MintBackendId backend,
        String itemId,
        String ownerKey,
        String payloadKey,
        Path textureRelativePath,
        Path configRelativePath,
        byte[] texturePng,
        String configuration) {
    /**
     * Texture bytes are copied here and on every read, as RenderedNexoItem does.
     */
    public RenderedMintItem {
        texturePng = texturePng == null ? null : Arrays.copyOf(texturePng, texturePng.length);
    }

    @Override
    public byte[] texturePng() {
        return texturePng == null ? null : Arrays.copyOf(texturePng, texturePng.length);
    }
}
