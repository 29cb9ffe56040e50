/*
 * Stores the server secret; the default versioned clear ignores its version argument.
 */
package ke.ric.pairing;

public interface ServerCredentialStore {
  void saveSecret(String secret);

  void clearSecret();

  default void clearSecretIfVersion(long version) {
    clearSecret();
  }
}
