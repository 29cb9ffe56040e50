// Stand-in for the Paper API: org.bukkit.Registry (fixed lookups by key).
package org.bukkit;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Stream;

import org.bukkit.attribute.Attribute;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.potion.PotionEffectType;

/** A fixed set of keyed values. */
public interface Registry<T extends Keyed> extends Iterable<T> {
    /**
     * Each registry holds only the values its stub class lists, fixed when this interface loads,
     * while Paper's come from the running server and can include data-pack entries.
     */
    Registry<Enchantment> ENCHANTMENT = of(Enchantment.values());
    Registry<PotionEffectType> EFFECT = of(PotionEffectType.values());
    Registry<Attribute> ATTRIBUTE = of(Attribute.values());

    /** Returns the value under the key, or null. */
    T get(NamespacedKey key);

    Stream<T> stream();

    private static <T extends Keyed> Registry<T> of(Collection<T> values) {
        Map<NamespacedKey, T> byKey = new LinkedHashMap<>();
        values.forEach(value -> byKey.put(value.getKey(), value));
        return new Registry<>() {
            @Override
            public T get(NamespacedKey key) {
                return byKey.get(key);
            }

            @Override
            public Stream<T> stream() {
                return byKey.values().stream();
            }

            @Override
            public Iterator<T> iterator() {
                return byKey.values().iterator();
            }
        };
    }
}
