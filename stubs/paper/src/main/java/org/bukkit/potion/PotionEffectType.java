// Stand-in for the Paper API: org.bukkit.potion.PotionEffectType.
package org.bukkit.potion;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

/** The vanilla status effects, identified by their minecraft key. */
public final class PotionEffectType implements Keyed {
    private static final Map<NamespacedKey, PotionEffectType> BY_KEY = new LinkedHashMap<>();

    /**
     * Only these thirty effects are registered, so keys of other vanilla effects such as
     * minecraft:darkness or minecraft:bad_omen give null from getByKey here, where Paper knows
     * them.
     */
    public static final PotionEffectType SPEED = register("speed", false);
    public static final PotionEffectType SLOWNESS = register("slowness", false);
    public static final PotionEffectType HASTE = register("haste", false);
    public static final PotionEffectType MINING_FATIGUE = register("mining_fatigue", false);
    public static final PotionEffectType STRENGTH = register("strength", false);
    public static final PotionEffectType INSTANT_HEALTH = register("instant_health", true);
    public static final PotionEffectType INSTANT_DAMAGE = register("instant_damage", true);
    public static final PotionEffectType JUMP_BOOST = register("jump_boost", false);
    public static final PotionEffectType NAUSEA = register("nausea", false);
    public static final PotionEffectType REGENERATION = register("regeneration", false);
    public static final PotionEffectType RESISTANCE = register("resistance", false);
    public static final PotionEffectType FIRE_RESISTANCE = register("fire_resistance", false);
    public static final PotionEffectType WATER_BREATHING = register("water_breathing", false);
    public static final PotionEffectType INVISIBILITY = register("invisibility", false);
    public static final PotionEffectType BLINDNESS = register("blindness", false);
    public static final PotionEffectType NIGHT_VISION = register("night_vision", false);
    public static final PotionEffectType HUNGER = register("hunger", false);
    public static final PotionEffectType WEAKNESS = register("weakness", false);
    public static final PotionEffectType POISON = register("poison", false);
    public static final PotionEffectType WITHER = register("wither", false);
    public static final PotionEffectType HEALTH_BOOST = register("health_boost", false);
    public static final PotionEffectType ABSORPTION = register("absorption", false);
    public static final PotionEffectType SATURATION = register("saturation", true);
    public static final PotionEffectType GLOWING = register("glowing", false);
    public static final PotionEffectType LEVITATION = register("levitation", false);
    public static final PotionEffectType LUCK = register("luck", false);
    public static final PotionEffectType UNLUCK = register("unluck", false);
    public static final PotionEffectType SLOW_FALLING = register("slow_falling", false);
    public static final PotionEffectType CONDUIT_POWER = register("conduit_power", false);
    public static final PotionEffectType DOLPHINS_GRACE = register("dolphins_grace", false);

    private final NamespacedKey key;
    /**
     * This stub stores the instant flag but offers no isInstant method, unlike Paper's
     * PotionEffectType, which exposes it.
     */
    private final boolean instant;

    private PotionEffectType(NamespacedKey key, boolean instant) {
        this.key = key;
        this.instant = instant;
    }

    private static PotionEffectType register(String name, boolean instant) {
        PotionEffectType type = new PotionEffectType(NamespacedKey.minecraft(name), instant);
        BY_KEY.put(type.key, type);
        return type;
    }

    /** Returns the effect type under the key, or null when there is none. */
    public static PotionEffectType getByKey(NamespacedKey key) {
        return key == null ? null : BY_KEY.get(key);
    }

    /**
     * Gives a read-only collection in registration order, whereas Paper's values() returns an
     * array.
     */
    public static Collection<PotionEffectType> values() {
        return Collections.unmodifiableCollection(BY_KEY.values());
    }

    @Override
    public NamespacedKey getKey() {
        return key;
    }

    @Override
    public String toString() {
        return "PotionEffectType[" + key + "]";
    }
}
