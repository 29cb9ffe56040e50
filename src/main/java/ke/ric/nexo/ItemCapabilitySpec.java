package ke.ric.nexo;

import java.util.List;
import java.util.Locale;

/**
 * A validated item capability: the kind, its base material and the optional numbers that kind may
 * carry. Null numbers mean "not set".
 */
public record ItemCapabilitySpec(
        Kind kind,
        String baseMaterial,
        Integer maxStackSize,
        Integer durability,
        Double attackDamage,
        Double attackSpeed,
        Double armor,
        Integer nutrition,
        Double saturation,
        Double consumeSeconds,
        String consumeAnimation,
        Boolean canAlwaysEat,
        List<Effect> effects,
        List<Enchantment> enchantments
) {
    public enum Kind { BASIC, FOOD, WEAPON, TOOL, ARMOR }

    public record Effect(String id, int durationSeconds, int amplifier, double probability) {}

    public record Enchantment(String id, int level) {}

    public ItemCapabilitySpec {
        effects = effects == null ? List.of() : List.copyOf(effects);
        enchantments = enchantments == null ? List.of() : List.copyOf(enchantments);
    }

    /** Parses the JSON kind text, e.g. "food"; unknown text throws IllegalArgumentException. */
    public static Kind parseKind(String text) {
        if (text == null) {
            throw new IllegalArgumentException("kind is required");
        }
        try {
            return Kind.valueOf(text.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException error) {
            throw new IllegalArgumentException("unknown kind: " + text);
        }
    }

    /** The same item as GenerationRequest.SAFE_BASIC_CAPABILITY: basic PAPER, stack 64. */
    public static ItemCapabilitySpec safeBasic() {
        return new ItemCapabilitySpec(Kind.BASIC, "PAPER", 64, null, null, null, null, null, null,
                null, null, null, List.of(), List.of());
    }
}
