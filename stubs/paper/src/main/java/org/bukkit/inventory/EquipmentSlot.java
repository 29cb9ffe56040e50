// Stand-in for the Paper API: org.bukkit.inventory.EquipmentSlot.
package org.bukkit.inventory;

/** Where an item can be held or worn. */
public enum EquipmentSlot {
    HAND,
    OFF_HAND,
    FEET,
    LEGS,
    CHEST,
    HEAD,
    BODY
}
