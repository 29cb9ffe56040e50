// Stands in for the Conjure backend's item-behaviour resolution: a plain word rule instead of a model.
package ke.ric.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Maps the words of a behaviour to a capability spec (schema version 2): weapon, armour, tool and
 * food words pick that kind; anything else falls back to a basic item with a warning.
 */
final class Capabilities {
    record Result(String status, JsonObject spec, String warning) {}

    private Capabilities() {}

    static Result resolve(String behaviour) {
        if (behaviour == null || behaviour.isBlank()) return new Result("not_requested", null, null);
        Set<String> words = Arrays.stream(behaviour.toLowerCase(Locale.ROOT).split("[^a-z]+"))
                .filter(word -> !word.isEmpty()).collect(Collectors.toSet());
        JsonObject spec = weapon(words);
        if (spec == null) spec = armour(words);
        if (spec == null) spec = tool(words);
        if (spec == null) spec = food(words);
        if (spec != null) return new Result("resolved", spec, null);
        JsonObject basic = spec("basic", "PAPER");
        basic.addProperty("max_stack_size", 64);
        return new Result("fallback", basic,
                "No supported behaviour was recognised in \"" + behaviour.trim() + "\"; the item is a plain basic item.");
    }

    private static JsonObject weapon(Set<String> words) {
        boolean bow = has(words, "bow", "arrow", "shoot", "shoots", "archery"), trident = has(words, "trident", "spear");
        if (!bow && !trident && !has(words, "sword", "blade", "weapon", "dagger", "knife", "katana", "sabre", "saber", "slash", "slashes", "stab", "stabs", "attack", "attacks", "fight", "combat", "kill", "kills"))
            return null;
        JsonObject spec = spec("weapon", bow ? "BOW" : trident ? "TRIDENT" : "IRON_SWORD");
        spec.addProperty("max_stack_size", 1);
        spec.addProperty("durability", bow ? 384 : 250);
        spec.addProperty("attack_damage", trident ? 9 : bow ? 1 : strong(words) ? 9 : 7);
        spec.addProperty("attack_speed", trident ? 1.1 : 1.6);
        List<String> enchantments = new ArrayList<>();
        if (has(words, "fire", "flame", "flaming", "burn", "burns", "burning")) enchantments.add(bow ? "minecraft:flame" : "minecraft:fire_aspect");
        if (has(words, "knockback", "knock", "knocks", "push", "pushes")) enchantments.add(bow ? "minecraft:punch" : "minecraft:knockback");
        if (trident && has(words, "return", "returns", "loyal")) enchantments.add("minecraft:loyalty");
        if (enchantments.isEmpty()) enchantments.add(bow ? "minecraft:power" : trident ? "minecraft:impaling" : "minecraft:sharpness");
        spec.add("enchantments", enchantments(enchantments, strong(words) ? 2 : 1));
        return spec;
    }

    private static JsonObject armour(Set<String> words) {
        String material = has(words, "helmet", "helm", "hat", "cap", "crown") ? "IRON_HELMET"
                : has(words, "boots", "boot", "shoes", "shoe") ? "IRON_BOOTS"
                : has(words, "leggings", "pants", "trousers") ? "IRON_LEGGINGS"
                : has(words, "shield") ? "SHIELD"
                : has(words, "wings", "glide", "glides", "elytra") ? "ELYTRA"
                : has(words, "armor", "armour", "chestplate", "tunic", "protect", "protects", "protection", "defend", "defends", "defense", "defence") ? "IRON_CHESTPLATE" : null;
        if (material == null) return null;
        JsonObject spec = spec("armor", material);
        spec.addProperty("max_stack_size", 1);
        spec.addProperty("durability", material.equals("ELYTRA") ? 432 : 240);
        int armour = switch (material) { case "IRON_HELMET", "IRON_BOOTS" -> 2; case "IRON_LEGGINGS" -> 5; case "IRON_CHESTPLATE" -> 6; default -> 0; };
        if (armour > 0) spec.addProperty("armor", armour + (strong(words) ? 2 : 0));
        List<String> enchantments = new ArrayList<>();
        if (has(words, "fire", "flame", "lava", "heat")) enchantments.add("minecraft:fire_protection");
        if (has(words, "thorns", "thorn", "spikes", "spiky")) enchantments.add("minecraft:thorns");
        if (material.equals("IRON_BOOTS") && has(words, "fall", "falling", "feather", "soft")) enchantments.add("minecraft:feather_falling");
        if (enchantments.isEmpty()) enchantments.add("minecraft:protection");
        spec.add("enchantments", enchantments(enchantments, strong(words) ? 2 : 1));
        return spec;
    }

    private static JsonObject tool(Set<String> words) {
        String material = has(words, "pickaxe", "pick", "mine", "mines", "mining", "ore", "ores") ? "IRON_PICKAXE"
                : has(words, "shovel", "spade", "dig", "digs", "digging") ? "IRON_SHOVEL"
                : has(words, "axe", "hatchet", "chop", "chops", "lumber", "logs") ? "IRON_AXE"
                : has(words, "hoe", "till", "tills", "farming", "plough", "plow") ? "IRON_HOE"
                : has(words, "shears", "shear", "clip") ? "SHEARS"
                : has(words, "fishing", "fish", "rod", "angling") ? "FISHING_ROD"
                : has(words, "tool", "utility", "harvest", "harvests", "gather", "gathers") ? "IRON_PICKAXE" : null;
        if (material == null) return null;
        JsonObject spec = spec("tool", material);
        spec.addProperty("max_stack_size", 1);
        spec.addProperty("durability", material.equals("SHEARS") ? 238 : material.equals("FISHING_ROD") ? 64 : 250);
        if (material.startsWith("IRON_")) {
            spec.addProperty("attack_damage", material.equals("IRON_AXE") ? 9 : 4);
            spec.addProperty("attack_speed", material.equals("IRON_AXE") ? 0.9 : 1.2);
        }
        List<String> enchantments = new ArrayList<>();
        if (material.equals("FISHING_ROD")) enchantments.add(has(words, "luck", "lucky", "treasure") ? "minecraft:luck_of_the_sea" : "minecraft:lure");
        else if (has(words, "luck", "lucky", "fortune", "extra", "more")) enchantments.add("minecraft:fortune");
        else if (has(words, "silk", "gentle", "careful", "intact")) enchantments.add("minecraft:silk_touch");
        else enchantments.add("minecraft:efficiency");
        spec.add("enchantments", enchantments(enchantments, strong(words) && !enchantments.contains("minecraft:silk_touch") ? 2 : 1));
        return spec;
    }

    private static JsonObject food(Set<String> words) {
        boolean drink = has(words, "drink", "drinks", "drinkable", "potion", "juice", "tea", "brew", "sip", "soda");
        if (!drink && !has(words, "eat", "eats", "eaten", "edible", "food", "snack", "meal", "feast", "tasty", "delicious", "nutritious", "consume", "consumable", "treat", "fruit", "bite"))
            return null;
        JsonObject spec = spec("food", drink ? "HONEY_BOTTLE" : "APPLE");
        int nutrition = has(words, "feast", "meal", "hearty", "filling", "big", "large") ? 8 : has(words, "snack", "small", "light", "bite") ? 2 : 4;
        spec.addProperty("max_stack_size", drink ? 16 : 64);
        spec.addProperty("nutrition", nutrition);
        spec.addProperty("saturation", nutrition * 0.6);
        spec.addProperty("consume_seconds", drink ? 2.0 : 1.6);
        spec.addProperty("consume_animation", drink ? "drink" : "eat");
        if (has(words, "always", "anytime")) spec.addProperty("can_always_eat", true);
        JsonArray effects = new JsonArray();
        String[][] table = {
                {"minecraft:speed", "speed", "fast", "faster", "quick", "swift", "run", "running"},
                {"minecraft:strength", "strength", "strong", "stronger", "power", "powerful", "mighty"},
                {"minecraft:regeneration", "heal", "heals", "healing", "regenerate", "regeneration", "restore", "restores", "health"},
                {"minecraft:jump_boost", "jump", "jumps", "jumping", "leap", "bounce", "bouncy"},
                {"minecraft:fire_resistance", "fire", "fireproof", "lava", "heat"},
                {"minecraft:night_vision", "night", "vision", "dark", "see"},
                {"minecraft:water_breathing", "water", "breathe", "breathing", "underwater", "swim"},
                {"minecraft:invisibility", "invisible", "invisibility", "hide", "hidden", "stealth"},
                {"minecraft:glowing", "glow", "glows", "glowing", "shine", "shiny"},
                {"minecraft:slow_falling", "float", "floaty", "feather", "slowfall"},
                {"minecraft:luck", "luck", "lucky", "fortune"}};
        for (String[] row : table) {
            if (effects.size() < 4 && has(words, Arrays.copyOfRange(row, 1, row.length))) effects.add(effect(row[0], strong(words)));
        }
        if (effects.isEmpty()) effects.add(effect("minecraft:regeneration", false));
        spec.add("effects", effects);
        return spec;
    }

    private static JsonObject spec(String kind, String material) {
        JsonObject spec = new JsonObject();
        spec.addProperty("schema_version", 2);
        spec.addProperty("kind", kind);
        spec.addProperty("base_material", material);
        return spec;
    }

    private static JsonObject effect(String id, boolean strong) {
        JsonObject effect = new JsonObject();
        effect.addProperty("id", id);
        effect.addProperty("duration_seconds", strong ? 60 : 30);
        effect.addProperty("amplifier", strong ? 1 : 0);
        effect.addProperty("probability", 1.0);
        return effect;
    }

    private static JsonArray enchantments(List<String> ids, int level) {
        JsonArray result = new JsonArray();
        for (String id : ids) {
            JsonObject enchantment = new JsonObject();
            enchantment.addProperty("id", id);
            enchantment.addProperty("level", level);
            result.add(enchantment);
        }
        return result;
    }

    private static boolean strong(Set<String> words) { return has(words, "very", "super", "mega", "legendary", "epic", "powerful", "strong", "stronger"); }

    private static boolean has(Set<String> words, String... any) {
        for (String word : any) if (words.contains(word)) return true;
        return false;
    }
}
