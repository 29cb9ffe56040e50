// Stand-in for the Paper API: org.bukkit.inventory.meta.ItemMeta.
package org.bukkit.inventory.meta;

import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.enchantments.Enchantment;
import org.bukkit.persistence.PersistentDataContainer;

/** Names, lore, enchantments and custom data of an item; ItemStack hands out copies of it. */
public interface ItemMeta extends Cloneable {
    boolean hasDisplayName();

    Component displayName();

    void displayName(Component displayName);

    Component itemName();

    void itemName(Component itemName);

    boolean hasLore();

    /** A copy of the lore lines, or null when there is none. */
    List<Component> lore();

    /** Sets the lore lines; null or an empty list removes them. */
    void lore(List<? extends Component> lore);

    int getEnchantLevel(Enchantment enchantment);

    /** Adds or replaces an enchantment; without ignoreLevelRestriction the level must be in its range. */
    boolean addEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction);

    PersistentDataContainer getPersistentDataContainer();

    ItemMeta clone();
}
