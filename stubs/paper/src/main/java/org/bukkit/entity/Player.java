// Stand-in for the Paper API: org.bukkit.entity.Player.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public interface Player extends CommandSender {
    UUID getUniqueId();
    PlayerInventory getInventory();
    World getWorld();
    boolean isOnline();
    boolean isSneaking();
    void setSneaking(boolean sneaking);
    /** Shows a written book to the player without giving it. */
    void openBook(ItemStack book);
}
