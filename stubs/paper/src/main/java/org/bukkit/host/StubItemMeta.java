// Stand-in for the Paper API (in-memory host): the plain ItemMeta and the meta kind of each material.
package org.bukkit.host;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;

/** Plain item meta; books and maps extend it. */
public class StubItemMeta implements ItemMeta {
    private Component displayName;
    private Component itemName;
    private List<Component> lore;
    private final Map<Enchantment, Integer> enchants = new LinkedHashMap<>();
    private StubDataContainer data = new StubDataContainer();

    public StubItemMeta() {
    }

    /** The meta kind for a material (books and filled maps have their own), or null for air. */
    public static StubItemMeta forMaterial(Material material) {
        if (material == null || material.isAir()) {
            return null;
        }
        return switch (material) {
            case WRITABLE_BOOK, WRITTEN_BOOK -> new StubBookMeta();
            case FILLED_MAP -> new StubMapMeta();
            default -> new StubItemMeta();
        };
    }

    /**
     * A copy of the meta in the kind the material takes: the same kind is copied whole, another
     * kind keeps only the common fields.
     */
    public static StubItemMeta convert(ItemMeta meta, Material material) {
        StubItemMeta target = forMaterial(material);
        if (target == null || meta == null) {
            return target;
        }
        StubItemMeta source = (StubItemMeta) meta;
        if (source.getClass() == target.getClass()) {
            return source.clone();
        }
        target.copyCommon(source);
        return target;
    }

    protected void copyCommon(StubItemMeta source) {
        displayName = source.displayName;
        itemName = source.itemName;
        lore = source.lore == null ? null : List.copyOf(source.lore);
        enchants.clear();
        enchants.putAll(source.enchants);
        data = new StubDataContainer(source.data);
    }

    /** True when nothing is set, so an item carrying it has no meta. */
    public boolean isEmpty() {
        return displayName == null && itemName == null && lore == null && enchants.isEmpty() && data.isEmpty();
    }

    @Override
    public boolean hasDisplayName() {
        return displayName != null;
    }

    @Override
    public Component displayName() {
        return displayName;
    }

    @Override
    public void displayName(Component displayName) {
        this.displayName = displayName;
    }

    @Override
    public Component itemName() {
        return itemName;
    }

    @Override
    public void itemName(Component itemName) {
        this.itemName = itemName;
    }

    @Override
    public boolean hasLore() {
        return lore != null;
    }

    @Override
    public List<Component> lore() {
        return lore == null ? null : new ArrayList<>(lore);
    }

    @Override
    public void lore(List<? extends Component> lore) {
        this.lore = lore == null || lore.isEmpty() ? null : List.copyOf(lore);
    }

    @Override
    public int getEnchantLevel(Enchantment enchantment) {
        return enchants.getOrDefault(enchantment, 0);
    }

    @Override
    public boolean addEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction) {
        Objects.requireNonNull(enchantment, "enchantment");
        if (!ignoreLevelRestriction && (level < enchantment.getStartLevel() || level > enchantment.getMaxLevel())) {
            return false;
        }
        Integer previous = enchants.put(enchantment, level);
        return previous == null || previous != level;
    }

    @Override
    public PersistentDataContainer getPersistentDataContainer() {
        return data;
    }

    @Override
    public StubItemMeta clone() {
        StubItemMeta copy = newInstance();
        copy.copyCommon(this);
        return copy;
    }

    /** An empty meta of this kind; subclasses copy their own fields in clone. */
    protected StubItemMeta newInstance() {
        return new StubItemMeta();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof StubItemMeta that && getClass() == that.getClass()
                && Objects.equals(displayName, that.displayName) && Objects.equals(itemName, that.itemName)
                && Objects.equals(lore, that.lore) && enchants.equals(that.enchants) && data.equals(that.data);
    }

    @Override
    public int hashCode() {
        return Objects.hash(displayName, itemName, lore, enchants, data);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{name=" + displayName + ", lore=" + lore + ", enchants=" + enchants
                + ", data=" + data + "}";
    }
}
