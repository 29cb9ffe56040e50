// Stand-in for the Paper API: org.bukkit.attribute.Attribute.
package org.bukkit.attribute;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

/** The item attributes, identified by their minecraft key. */
public final class Attribute implements Keyed {
    private static final Map<String, Attribute> BY_NAME = new LinkedHashMap<>();

    /**
     * Only these nine attributes exist here, though the game defines more, such as follow_range,
     * and valueOf throws for those.
     */
    public static final Attribute ARMOR = register("ARMOR", "armor");
    public static final Attribute ARMOR_TOUGHNESS = register("ARMOR_TOUGHNESS", "armor_toughness");
    public static final Attribute ATTACK_DAMAGE = register("ATTACK_DAMAGE", "attack_damage");
    public static final Attribute ATTACK_KNOCKBACK = register("ATTACK_KNOCKBACK", "attack_knockback");
    public static final Attribute ATTACK_SPEED = register("ATTACK_SPEED", "attack_speed");
    public static final Attribute KNOCKBACK_RESISTANCE = register("KNOCKBACK_RESISTANCE", "knockback_resistance");
    public static final Attribute LUCK = register("LUCK", "luck");
    public static final Attribute MAX_HEALTH = register("MAX_HEALTH", "max_health");
    public static final Attribute MOVEMENT_SPEED = register("MOVEMENT_SPEED", "movement_speed");

    private final String name;
    private final NamespacedKey key;

    private Attribute(String name, NamespacedKey key) {
        this.name = name;
        this.key = key;
    }

    private static Attribute register(String name, String key) {
        Attribute attribute = new Attribute(name, NamespacedKey.minecraft(key));
        BY_NAME.put(name, attribute);
        return attribute;
    }

    /** Looks an attribute up by its constant name, e.g. "ATTACK_DAMAGE". */
    public static Attribute valueOf(String name) {
        Attribute attribute = BY_NAME.get(name == null ? null : name.toUpperCase(Locale.ROOT));
        if (attribute == null) {
            throw new IllegalArgumentException("No attribute " + name);
        }
        return attribute;
    }

    public static Collection<Attribute> values() {
        return Collections.unmodifiableCollection(BY_NAME.values());
    }

    public String name() {
        return name;
    }

    @Override
    public NamespacedKey getKey() {
        return key;
    }

    @Override
    public String toString() {
        return name;
    }
}
