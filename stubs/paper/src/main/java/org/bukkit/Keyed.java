// Stand-in for the Paper API: org.bukkit.Keyed.
package org.bukkit;

/** Something identified by a namespaced key. */
public interface Keyed {
    NamespacedKey getKey();
}
