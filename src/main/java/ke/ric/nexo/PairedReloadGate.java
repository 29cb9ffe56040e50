/*
 * Holds a token that changes only when an items-loaded signal comes before a generated pack; every
 * method synchronizes on the instance.
 */
package ke.ric.nexo;

public final class PairedReloadGate {
  private String token;
  private boolean itemsSeen;

  public PairedReloadGate(String initialToken) {
    if (initialToken == null || initialToken.isBlank()) {
      throw new IllegalArgumentException("initial token is required");
    }
    this.token = initialToken;
  }

  public synchronized void itemsLoaded() {
    itemsSeen = true;
  }

  public synchronized void reset() {
    itemsSeen = false;
  }

  public synchronized void packGenerated(String durableToken) {
    // A pack reported before itemsLoaded, or after reset, returns early without checking its
    // token, so the current token stays.
    if (!itemsSeen) {
      return;
    }
    if (durableToken == null || durableToken.isBlank()) {
      throw new IllegalArgumentException("durable token is required");
    }
    itemsSeen = false;
    token = durableToken;
  }

  public synchronized String token() {
    return token;
  }
}
