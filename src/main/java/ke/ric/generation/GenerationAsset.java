/*
 * Validated record of one generated 16x16 image with its profile, absolute signed download URL,
 * SHA-256 digest and URL expiry.
 */
package ke.ric.generation;

import java.net.URI;
import java.time.Instant;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

public record GenerationAsset(
    String id,
    GenerationProfile profile,
    URI signedUrl,
    int width,
    int height,
    String sha256,
    Instant urlExpiresAt) {

  public GenerationAsset {
    // Called only for validation: a non-UUID id throws IllegalArgumentException, and a null id
    // throws NullPointerException.
    UUID.fromString(id);

    Objects.requireNonNull(profile, "profile");
    Objects.requireNonNull(signedUrl, "signedUrl");
    if (!signedUrl.isAbsolute()) {

      throw new IllegalArgumentException("signed URL must be absolute");
    }
    if (width != 16 || height != 16) {

      throw new IllegalArgumentException("generation assets must be 16x16");
    }
    if (sha256 == null || !sha256.matches("(?i)[0-9a-f]{64}")) {

      throw new IllegalArgumentException("invalid asset sha256");
    }
    Objects.requireNonNull(urlExpiresAt, "urlExpiresAt");
    // The digest is accepted in either case and stored lowercase.
    sha256 = sha256.toLowerCase(Locale.ROOT);
  }
}
