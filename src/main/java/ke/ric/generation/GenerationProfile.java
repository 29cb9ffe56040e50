/*
 * Named generation profiles, each with an external lookup key and a label for display.
 */
package ke.ric.generation;

import java.util.Arrays;

public enum GenerationProfile {
  VANILLA("vanilla", "Vanilla"), FARMERS_DELIGHT("farmers-delight", "Farmer's Delight"),
  FARM_AND_CHARM("farm-and-charm", "Farm & Charm"), HYBRID("hybrid", "Hybrid");
  private final String externalName; private final String displayName;
  GenerationProfile(String externalName, String displayName) { this.externalName = externalName; this.displayName = displayName; }
  public String externalName() { return externalName; }
  public String displayName() { return displayName; }
  /**
   * Matches the exact, case-sensitive external name. "hybrid" gives HYBRID, while "Hybrid" or null
   * throws IllegalArgumentException.
   */
  public static GenerationProfile parse(String value) { return Arrays.stream(values()).filter(profile -> profile.externalName.equals(value)).findFirst().orElseThrow(() -> new IllegalArgumentException("Unknown generation profile: " + value)); }
}
