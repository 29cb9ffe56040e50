// Stand-in for the Paper API: org.bukkit.inventory.PlayerInventory.
package org.bukkit.inventory;

public interface PlayerInventory extends Inventory {
    /** The held item; an AIR stack when the hand is empty. */
    ItemStack getItemInMainHand();
    void setItemInMainHand(ItemStack item);
    /** The selected hotbar slot, 0 to 8. */
    int getHeldItemSlot();
    void setHeldItemSlot(int slot);
}
