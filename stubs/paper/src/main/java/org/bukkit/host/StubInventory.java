// Stand-in for the server (org.bukkit.host): a player's inventory (36 storage slots, 0-8 the hotbar, 4 armour, off hand).
package org.bukkit.host;

import java.util.Arrays;
import java.util.HashMap;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public final class StubInventory implements PlayerInventory {
    private static final int STORAGE = 36;
    private final ItemStack[] slots = new ItemStack[41];
    private int held;

    @Override
    public int getSize() {
        return slots.length;
    }

    /** The stored stack itself (changes to it change the slot), or null when the slot is empty. */
    @Override
    public synchronized ItemStack getItem(int slot) {
        ItemStack item = slots[slot];
        if (item != null && (item.getType().isAir() || item.getAmount() <= 0)) slots[slot] = item = null;
        return item;
    }

    /** Stores a copy; null or air empties the slot. */
    @Override
    public synchronized void setItem(int slot, ItemStack item) {
        slots[slot] = item == null || item.getType().isAir() || item.getAmount() <= 0 ? null : item.clone();
    }

    @Override
    public synchronized HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftovers = new HashMap<>();
        for (int index = 0; index < items.length; index++) {
            ItemStack item = items[index];
            if (item == null) throw new IllegalArgumentException("Item cannot be null");
            int remaining = item.getAmount();
            int max = Math.max(1, item.getMaxStackSize());
            for (int slot = 0; slot < STORAGE && remaining > 0; slot++) {
                ItemStack present = getItem(slot);
                if (present != null && present.isSimilar(item) && present.getAmount() < max) {
                    int moved = Math.min(remaining, max - present.getAmount());
                    present.setAmount(present.getAmount() + moved);
                    remaining -= moved;
                }
            }
            for (int slot = firstEmpty(); slot >= 0 && remaining > 0; slot = firstEmpty()) {
                ItemStack placed = item.clone();
                placed.setAmount(Math.min(remaining, max));
                slots[slot] = placed;
                remaining -= placed.getAmount();
            }
            if (remaining > 0) {
                ItemStack rest = item.clone();
                rest.setAmount(remaining);
                leftovers.put(index, rest);
            }
        }
        return leftovers;
    }

    @Override
    public synchronized ItemStack[] getContents() {
        ItemStack[] contents = new ItemStack[slots.length];
        for (int slot = 0; slot < slots.length; slot++) contents[slot] = getItem(slot);
        return contents;
    }

    @Override
    public synchronized ItemStack[] getStorageContents() {
        return Arrays.copyOf(getContents(), STORAGE);
    }

    @Override
    public synchronized int firstEmpty() {
        for (int slot = 0; slot < STORAGE; slot++) {
            if (getItem(slot) == null) return slot;
        }
        return -1;
    }

    @Override
    public synchronized void remove(ItemStack item) {
        for (int slot = 0; slot < slots.length; slot++) {
            if (item.equals(getItem(slot))) slots[slot] = null;
        }
    }

    @Override
    public synchronized void clear() {
        Arrays.fill(slots, null);
    }

    @Override
    public synchronized ItemStack getItemInMainHand() {
        ItemStack item = getItem(held);
        return item != null ? item : new ItemStack(Material.AIR);
    }

    @Override
    public void setItemInMainHand(ItemStack item) {
        setItem(getHeldItemSlot(), item);
    }

    @Override
    public synchronized int getHeldItemSlot() {
        return held;
    }

    @Override
    public synchronized void setHeldItemSlot(int slot) {
        if (slot < 0 || slot > 8) throw new IllegalArgumentException("Slot is not between 0 and 8 inclusive");
        // Only the held slot is recorded here, whereas Paper also tells the player's client which
        // hotbar slot is now selected.
        held = slot;
    }
}
