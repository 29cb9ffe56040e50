// Stand-in for the Paper API: org.bukkit.persistence.PersistentDataContainer.
package org.bukkit.persistence;

import java.util.Set;

import org.bukkit.NamespacedKey;

/** Custom key/value data stored on an item. */
public interface PersistentDataContainer {
    <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value);

    /** True when a value is stored under the key with the type's primitive form. */
    <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type);

    boolean has(NamespacedKey key);

    /** The stored value, or null; a value of another primitive type throws IllegalArgumentException. */
    <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type);

    void remove(NamespacedKey key);

    Set<NamespacedKey> getKeys();

    boolean isEmpty();
}
