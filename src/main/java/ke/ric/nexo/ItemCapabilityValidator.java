/*
 * Turns a JSON capability description into an ItemCapabilitySpec without ever throwing. Every
 * rejection yields a ValidationResult carrying ItemCapabilitySpec.safeBasic(), usedFallback true
 * and a reason. parse first checks the top-level key allowlist and reads kind and base_material.
 * It then reads each optional field through typed helpers, which return null when the field is
 * absent and throw IllegalArgumentException on a wrong type or range; the catch turns those throws
 * into fallback reasons. Cross-field rules then tie material, enchantments, stack size and the
 * other fields to the kind.
 */
package ke.ric.nexo;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ItemCapabilityValidator {
    /**
     * Top-level field allowlist; any other key, even one whose value is null, rejects the whole
     * spec.
     */
    private static final Set<String> KEYS = Set.of("schema_version", "kind", "base_material", "max_stack_size", "durability",
            "attack_damage", "attack_speed", "armor", "nutrition", "saturation", "consume_seconds", "consume_animation", "can_always_eat", "effects", "enchantments");
    /**
     * Accepted effect ids, checked for each entry in effects().
     */
    private static final Set<String> EFFECTS = Set.of("minecraft:speed", "minecraft:slowness", "minecraft:haste", "minecraft:mining_fatigue", "minecraft:strength", "minecraft:instant_health", "minecraft:instant_damage", "minecraft:jump_boost", "minecraft:regeneration", "minecraft:resistance", "minecraft:fire_resistance", "minecraft:water_breathing", "minecraft:invisibility", "minecraft:night_vision", "minecraft:absorption", "minecraft:saturation", "minecraft:glowing", "minecraft:levitation", "minecraft:slow_falling", "minecraft:conduit_power", "minecraft:dolphins_grace", "minecraft:luck");
    /**
     * Global enchantment allowlist checked in enchantments(); parse then narrows it per kind
     * through ENCHANTMENTS_BY_KIND.
     */
    private static final Set<String> ENCHANTMENTS = Set.of("minecraft:protection", "minecraft:fire_protection", "minecraft:feather_falling", "minecraft:blast_protection", "minecraft:projectile_protection", "minecraft:respiration", "minecraft:aqua_affinity", "minecraft:thorns", "minecraft:depth_strider", "minecraft:frost_walker", "minecraft:binding_curse", "minecraft:sharpness", "minecraft:smite", "minecraft:bane_of_arthropods", "minecraft:knockback", "minecraft:fire_aspect", "minecraft:looting", "minecraft:sweeping_edge", "minecraft:efficiency", "minecraft:silk_touch", "minecraft:unbreaking", "minecraft:fortune", "minecraft:power", "minecraft:punch", "minecraft:flame", "minecraft:infinity", "minecraft:luck_of_the_sea", "minecraft:lure", "minecraft:loyalty", "minecraft:impaling", "minecraft:riptide", "minecraft:channeling", "minecraft:mending", "minecraft:vanishing_curse");
    /**
     * BASIC and FOOD map to empty sets, so any enchantment on those kinds makes parse fall back.
     */
    private static final Map<ItemCapabilitySpec.Kind, Set<String>> ENCHANTMENTS_BY_KIND = Map.of(
            ItemCapabilitySpec.Kind.BASIC, Set.of(),
            ItemCapabilitySpec.Kind.FOOD, Set.of(),
            ItemCapabilitySpec.Kind.WEAPON, Set.of("minecraft:sharpness", "minecraft:smite", "minecraft:bane_of_arthropods", "minecraft:knockback", "minecraft:fire_aspect", "minecraft:looting", "minecraft:sweeping_edge", "minecraft:power", "minecraft:punch", "minecraft:flame", "minecraft:infinity", "minecraft:loyalty", "minecraft:impaling", "minecraft:riptide", "minecraft:channeling", "minecraft:unbreaking", "minecraft:mending", "minecraft:vanishing_curse"),
            ItemCapabilitySpec.Kind.TOOL, Set.of("minecraft:efficiency", "minecraft:silk_touch", "minecraft:fortune", "minecraft:luck_of_the_sea", "minecraft:lure", "minecraft:unbreaking", "minecraft:mending", "minecraft:vanishing_curse"),
            ItemCapabilitySpec.Kind.ARMOR, Set.of("minecraft:protection", "minecraft:fire_protection", "minecraft:feather_falling", "minecraft:blast_protection", "minecraft:projectile_protection", "minecraft:respiration", "minecraft:aqua_affinity", "minecraft:thorns", "minecraft:depth_strider", "minecraft:frost_walker", "minecraft:binding_curse", "minecraft:unbreaking", "minecraft:mending", "minecraft:vanishing_curse"));
    /**
     * parse looks up the parsed kind here, so a material listed only under another kind is
     * rejected, e.g. BREAD with kind weapon.
     */
    private static final Map<ItemCapabilitySpec.Kind, Set<String>> MATERIALS = Map.of(
            ItemCapabilitySpec.Kind.BASIC, Set.of("PAPER", "STICK", "BONE", "BLAZE_ROD", "IRON_INGOT", "GOLD_INGOT", "DIAMOND", "EMERALD", "AMETHYST_SHARD", "PRISMARINE_SHARD"),
            ItemCapabilitySpec.Kind.WEAPON, Set.of("WOODEN_SWORD", "STONE_SWORD", "IRON_SWORD", "GOLDEN_SWORD", "DIAMOND_SWORD", "NETHERITE_SWORD", "BOW", "CROSSBOW", "TRIDENT", "MACE"),
            ItemCapabilitySpec.Kind.TOOL, Set.of("WOODEN_AXE", "STONE_AXE", "IRON_AXE", "GOLDEN_AXE", "DIAMOND_AXE", "NETHERITE_AXE", "WOODEN_PICKAXE", "STONE_PICKAXE", "IRON_PICKAXE", "GOLDEN_PICKAXE", "DIAMOND_PICKAXE", "NETHERITE_PICKAXE", "WOODEN_SHOVEL", "STONE_SHOVEL", "IRON_SHOVEL", "GOLDEN_SHOVEL", "DIAMOND_SHOVEL", "NETHERITE_SHOVEL", "WOODEN_HOE", "STONE_HOE", "IRON_HOE", "GOLDEN_HOE", "DIAMOND_HOE", "NETHERITE_HOE", "SHEARS", "FISHING_ROD"),
            ItemCapabilitySpec.Kind.ARMOR, Set.of("LEATHER_HELMET", "LEATHER_CHESTPLATE", "LEATHER_LEGGINGS", "LEATHER_BOOTS", "CHAINMAIL_HELMET", "CHAINMAIL_CHESTPLATE", "CHAINMAIL_LEGGINGS", "CHAINMAIL_BOOTS", "IRON_HELMET", "IRON_CHESTPLATE", "IRON_LEGGINGS", "IRON_BOOTS", "GOLDEN_HELMET", "GOLDEN_CHESTPLATE", "GOLDEN_LEGGINGS", "GOLDEN_BOOTS", "DIAMOND_HELMET", "DIAMOND_CHESTPLATE", "DIAMOND_LEGGINGS", "DIAMOND_BOOTS", "NETHERITE_HELMET", "NETHERITE_CHESTPLATE", "NETHERITE_LEGGINGS", "NETHERITE_BOOTS", "TURTLE_HELMET", "ELYTRA", "SHIELD"),
            ItemCapabilitySpec.Kind.FOOD, Set.of("APPLE", "BAKED_POTATO", "BREAD", "CARROT", "COOKED_BEEF", "COOKED_CHICKEN", "COOKED_COD", "COOKED_MUTTON", "COOKED_PORKCHOP", "COOKED_RABBIT", "COOKED_SALMON", "COOKIE", "DRIED_KELP", "GOLDEN_APPLE", "GOLDEN_CARROT", "HONEY_BOTTLE", "MELON_SLICE", "MUSHROOM_STEW", "PUMPKIN_PIE", "RABBIT_STEW", "SWEET_BERRIES"));

    /**
     * spec is always non-null; on success usedFallback is false and reason is null, otherwise spec
     * is the safe basic item and reason names the failed check.
     */
    public record ValidationResult(ItemCapabilitySpec spec, boolean usedFallback, String reason) {}

    public ValidationResult parse(String json) {
        // Null, empty and whitespace-only input all fall back before Gson is called.
        if (json == null || json.isBlank()) return fallback("capability spec was absent");
        try {
            // Malformed JSON makes Gson throw a JsonParseException, a RuntimeException, which the
            // catch below turns into an "invalid capability spec" reason.
            JsonElement root = JsonParser.parseString(json);
            if (!root.isJsonObject()) return fallback("capability spec must be an object");
            JsonObject value = root.getAsJsonObject();
            // Unknown keys are checked before any value is read, so a spec with an extra field
            // reports that field even if other values are also bad.
            for (String key : value.keySet()) if (!KEYS.contains(key)) return fallback("unsupported field: " + key);
            // With the range 2..2, any other numeric version throws inside integer(), so 1 reaches
            // the catch as "schema_version is out of range"; an absent or null version is
            // accepted.
            if (value.has("schema_version") && integer(value, "schema_version", 2, 2) != 2) return fallback("unsupported schema version");
            // A missing or non-string kind or base_material throws and becomes a fallback; later
            // reasons quote the raw kindText, not the parsed enum.
            String kindText = requiredString(value, "kind");
            var material = requiredString(value, "base_material");
            var kind = ItemCapabilitySpec.parseKind(kindText);
            // Matching is exact and case-sensitive against the uppercase names.
            if (!MATERIALS.get(kind).contains(material)) return fallback("material is not allowlisted for " + kindText);
            // Each optional field is null when absent or JSON null; ranges are inclusive, so
            // max_stack_size 64 passes and 65 throws.
            Integer stack = integer(value, "max_stack_size", 1, 64);
            Integer durability = integer(value, "durability", 1, 4096);
            Double damage = number(value, "attack_damage", 0, 100);
            Double speed = number(value, "attack_speed", 0.1, 4);
            Double armor = number(value, "armor", 0, 20);
            Integer nutrition = integer(value, "nutrition", 0, 20);
            Double saturation = number(value, "saturation", 0, 20);
            Double consumeSeconds = number(value, "consume_seconds", 0.1, 10);
            String consumeAnimation = optionalEnum(value, "consume_animation", Set.of("eat", "drink"));
            Boolean canAlwaysEat = bool(value, "can_always_eat");
            var effects = effects(value);
            var enchantments = enchantments(value);
            // This runs after every field is read, so a type or range error in any field is
            // reported ahead of an incompatible enchantment.
            if (enchantments.stream().anyMatch(enchantment -> !ENCHANTMENTS_BY_KIND.get(kind).contains(enchantment.id()))) return fallback("enchantment is incompatible with kind " + kindText);
            // A durability together with any stack size other than 1 falls back, e.g. durability
            // 250 with max_stack_size 16; an absent stack size is allowed.
            if (durability != null && stack != null && stack != 1) return fallback("damageable items cannot stack");
            // Only BASIC and FOOD may declare a stack above 1; a weapon with max_stack_size 1
            // still passes.
            if (stack != null && stack != 1 && kind != ItemCapabilitySpec.Kind.BASIC && kind != ItemCapabilitySpec.Kind.FOOD) return fallback(kindText + " items cannot stack");
            // Each kind lists the fields it must leave null. Enchantments are not checked here
            // because the per-kind enchantment check already covers them, and FOOD may carry
            // effects and a stack size.
            boolean contradiction = switch (kind) {
                case BASIC -> durability != null || damage != null || speed != null || armor != null || nutrition != null || saturation != null || consumeSeconds != null || consumeAnimation != null || canAlwaysEat != null || !effects.isEmpty() ;
                case FOOD -> durability != null || damage != null || speed != null || armor != null;
                case WEAPON, TOOL -> armor != null || nutrition != null || saturation != null || consumeSeconds != null || consumeAnimation != null || canAlwaysEat != null || !effects.isEmpty() ;
                case ARMOR -> damage != null || speed != null || nutrition != null || saturation != null || consumeSeconds != null || consumeAnimation != null || canAlwaysEat != null || !effects.isEmpty();
            };
            if (contradiction) return fallback("capabilities contradict kind " + kindText);
            // nutrition 0 is inside the 0..20 range but still rejected for food; other kinds are
            // not required to give nutrition.
            if (kind == ItemCapabilitySpec.Kind.FOOD && (nutrition == null || nutrition < 1)) return fallback("food requires positive nutrition");
            return new ValidationResult(new ItemCapabilitySpec(kind, material, stack, durability, damage, speed, armor, nutrition, saturation, consumeSeconds, consumeAnimation, canAlwaysEat, effects, enchantments), false, null);
        } catch (RuntimeException error) {
            // Helper messages come through here, e.g. "invalid capability spec: durability is out
            // of range".
            return fallback("invalid capability spec: " + error.getMessage());
        }
    }

    private ValidationResult fallback(String reason) { return new ValidationResult(ItemCapabilitySpec.safeBasic(), true, reason); }
    private String requiredString(JsonObject value, String key) {
        // A key present with a JSON null value fails too, since JsonNull is not a primitive;
        // numbers and booleans are rejected rather than converted.
        if (!value.has(key) || !value.get(key).isJsonPrimitive() || !value.get(key).getAsJsonPrimitive().isString()) throw new IllegalArgumentException(key + " must be a string");
        return value.get(key).getAsString();
    }
    private Integer integer(JsonObject value, String key, int min, int max) {
        // The value is read as a double, so fractional and oversized values are range-checked
        // before any conversion to int.
        Double number = number(value, key, min, max);
        if (number == null) return null;
        // 3.0 equals rint(3.0) and returns 3; 2.5 rounds to 2.0 and throws. intValue cannot
        // overflow here because max is an int.
        if (number != Math.rint(number)) throw new IllegalArgumentException(key + " must be an integer");
        return number.intValue();
    }
    private Double number(JsonObject value, String key, double min, double max) {
        if (!value.has(key) || value.get(key).isJsonNull()) return null;
        JsonElement element = value.get(key);
        if (!element.isJsonPrimitive() || !element.getAsJsonPrimitive().isNumber()) throw new IllegalArgumentException(key + " must be numeric");
        double number = element.getAsDouble();
        // isFinite is needed because NaN compares false against both bounds and would otherwise
        // pass the range check.
        if (!Double.isFinite(number) || number < min || number > max) throw new IllegalArgumentException(key + " is out of range");
        return number;
    }
    private String optionalEnum(JsonObject value, String key, Set<String> allowed) {
        // Any present non-null value that is not a string throws through requiredString; the
        // allowed-set match is case-sensitive, so "Eat" throws.
        if (!value.has(key) || value.get(key).isJsonNull()) return null;
        String result = requiredString(value, key);
        if (!allowed.contains(result)) throw new IllegalArgumentException(key + " is invalid");
        return result;
    }
    private Boolean bool(JsonObject value, String key) {
        if (!value.has(key) || value.get(key).isJsonNull()) return null;
        if (!value.get(key).isJsonPrimitive() || !value.get(key).getAsJsonPrimitive().isBoolean()) throw new IllegalArgumentException(key + " must be boolean");
        return value.get(key).getAsBoolean();
    }
    private List<ItemCapabilitySpec.Effect> effects(JsonObject root) {
        // Absent or null effects become an empty immutable list, which parse treats as no effects
        // in the contradiction checks.
        if (!root.has("effects") || root.get("effects").isJsonNull()) return List.of();
        // More than four entries are rejected; an empty array is accepted.
        if (!root.get("effects").isJsonArray() || root.getAsJsonArray("effects").size() > 4) throw new IllegalArgumentException("effects is invalid");
        var result = new ArrayList<ItemCapabilitySpec.Effect>();
        root.getAsJsonArray("effects").forEach(element -> {
            if (!element.isJsonObject()) throw new IllegalArgumentException("effect must be an object");
            JsonObject value = element.getAsJsonObject();
            // Exact key-set equality means all four fields are required and no others may appear;
            // a key holding JSON null still passes and yields null from the numeric helpers.
            if (!value.keySet().equals(Set.of("id", "duration_seconds", "amplifier", "probability"))) throw new IllegalArgumentException("effect fields are invalid");
            String id = requiredString(value, "id"); if (!EFFECTS.contains(id)) throw new IllegalArgumentException("effect is not allowlisted");
            // Duplicate ids are kept as separate entries.
            result.add(new ItemCapabilitySpec.Effect(id, integer(value, "duration_seconds", 1, 600), integer(value, "amplifier", 0, 4), number(value, "probability", 0, 1)));
        });
        return List.copyOf(result);
    }
    private List<ItemCapabilitySpec.Enchantment> enchantments(JsonObject root) {
        if (!root.has("enchantments") || root.get("enchantments").isJsonNull()) return List.of();
        // At most eight entries; ids are checked against the global allowlist here and against the
        // kind later in parse.
        if (!root.get("enchantments").isJsonArray() || root.getAsJsonArray("enchantments").size() > 8) throw new IllegalArgumentException("enchantments is invalid");
        var result = new ArrayList<ItemCapabilitySpec.Enchantment>();
        root.getAsJsonArray("enchantments").forEach(element -> {
            if (!element.isJsonObject()) throw new IllegalArgumentException("enchantment must be an object");
            JsonObject value = element.getAsJsonObject();
            if (!value.keySet().equals(Set.of("id", "level"))) throw new IllegalArgumentException("enchantment fields are invalid");
            String id = requiredString(value, "id");
            if (!ENCHANTMENTS.contains(id)) throw new IllegalArgumentException("enchantment is not allowlisted");
            // level runs from 1 to 5 inclusive, and a null level passes as null; duplicate ids are
            // kept as separate entries.
            result.add(new ItemCapabilitySpec.Enchantment(id, integer(value, "level", 1, 5)));
        });
        return List.copyOf(result);
    }
}
