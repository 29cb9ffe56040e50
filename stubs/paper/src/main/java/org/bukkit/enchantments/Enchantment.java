// Stand-in for the Paper API: org.bukkit.enchantments.Enchantment.
package org.bukkit.enchantments;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

/** The vanilla enchantments, identified by their minecraft key. */
public final class Enchantment implements Keyed {
    private static final Map<NamespacedKey, Enchantment> BY_KEY = new LinkedHashMap<>();

    /**
     * Only these enchantments exist here, though the game has more, such as soul_speed,
     * swift_sneak, multishot, piercing and quick_charge, so getByKey gives null for those.
     */
    public static final Enchantment PROTECTION = register("protection", 4);
    public static final Enchantment FIRE_PROTECTION = register("fire_protection", 4);
    public static final Enchantment FEATHER_FALLING = register("feather_falling", 4);
    public static final Enchantment BLAST_PROTECTION = register("blast_protection", 4);
    public static final Enchantment PROJECTILE_PROTECTION = register("projectile_protection", 4);
    public static final Enchantment RESPIRATION = register("respiration", 3);
    public static final Enchantment AQUA_AFFINITY = register("aqua_affinity", 1);
    public static final Enchantment THORNS = register("thorns", 3);
    public static final Enchantment DEPTH_STRIDER = register("depth_strider", 3);
    public static final Enchantment FROST_WALKER = register("frost_walker", 2);
    public static final Enchantment BINDING_CURSE = register("binding_curse", 1);
    public static final Enchantment SHARPNESS = register("sharpness", 5);
    public static final Enchantment SMITE = register("smite", 5);
    public static final Enchantment BANE_OF_ARTHROPODS = register("bane_of_arthropods", 5);
    public static final Enchantment KNOCKBACK = register("knockback", 2);
    public static final Enchantment FIRE_ASPECT = register("fire_aspect", 2);
    public static final Enchantment LOOTING = register("looting", 3);
    public static final Enchantment SWEEPING_EDGE = register("sweeping_edge", 3);
    public static final Enchantment EFFICIENCY = register("efficiency", 5);
    public static final Enchantment SILK_TOUCH = register("silk_touch", 1);
    public static final Enchantment UNBREAKING = register("unbreaking", 3);
    public static final Enchantment FORTUNE = register("fortune", 3);
    public static final Enchantment POWER = register("power", 5);
    public static final Enchantment PUNCH = register("punch", 2);
    public static final Enchantment FLAME = register("flame", 1);
    public static final Enchantment INFINITY = register("infinity", 1);
    public static final Enchantment LUCK_OF_THE_SEA = register("luck_of_the_sea", 3);
    public static final Enchantment LURE = register("lure", 3);
    public static final Enchantment LOYALTY = register("loyalty", 3);
    public static final Enchantment IMPALING = register("impaling", 5);
    public static final Enchantment RIPTIDE = register("riptide", 3);
    public static final Enchantment CHANNELING = register("channeling", 1);
    public static final Enchantment MENDING = register("mending", 1);
    public static final Enchantment VANISHING_CURSE = register("vanishing_curse", 1);

    private final NamespacedKey key;
    private final int maxLevel;

    private Enchantment(NamespacedKey key, int maxLevel) {
        this.key = key;
        this.maxLevel = maxLevel;
    }

    private static Enchantment register(String name, int maxLevel) {
        Enchantment enchantment = new Enchantment(NamespacedKey.minecraft(name), maxLevel);
        BY_KEY.put(enchantment.key, enchantment);
        return enchantment;
    }

    /** Returns the enchantment under the key, or null when there is none. */
    public static Enchantment getByKey(NamespacedKey key) {
        return key == null ? null : BY_KEY.get(key);
    }

    public static Collection<Enchantment> values() {
        return Collections.unmodifiableCollection(BY_KEY.values());
    }

    @Override
    public NamespacedKey getKey() {
        return key;
    }

    public int getStartLevel() {
        return 1;
    }

    public int getMaxLevel() {
        return maxLevel;
    }

    @Override
    public String toString() {
        return "Enchantment[" + key + "]";
    }
}
