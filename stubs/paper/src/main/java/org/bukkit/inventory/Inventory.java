// Stand-in for the Paper API: org.bukkit.inventory.Inventory.
package org.bukkit.inventory;

import java.util.HashMap;

public interface Inventory {
    int getSize();
    /** The item in the slot, or null when it is empty. */
    ItemStack getItem(int slot);
    void setItem(int slot, ItemStack item);
    /** Stacks onto similar items, then fills empty storage slots; returns what did not fit by argument index. */
    HashMap<Integer, ItemStack> addItem(ItemStack... items);
    /** Every slot, empty ones as null. */
    ItemStack[] getContents();
    /** The storage slots only, empty ones as null. */
    ItemStack[] getStorageContents();
    /** The first empty storage slot, or -1. */
    int firstEmpty();
    /** Removes every stack equal to this one. */
    void remove(ItemStack item);
    void clear();
}
