// Stand-in for the Paper API: org.bukkit.inventory.ItemStack.
package org.bukkit.inventory;

import io.papermc.paper.datacomponent.DataComponentType;
import io.papermc.paper.datacomponent.DataComponentTypes;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.host.ItemPrototypes;
import org.bukkit.host.StubItemMeta;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * A stack of items. Meta is copied in and out; data components set here override the material's
 * own ones (see ItemPrototypes).
 */
public class ItemStack implements Cloneable {
    private final Material type;
    private int amount;
    private StubItemMeta meta;
    private Map<DataComponentType, Object> components = new LinkedHashMap<>();

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this.type = Objects.requireNonNull(type, "type");
        this.amount = amount;
    }

    public Material getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public boolean isEmpty() {
        return type.isAir() || amount <= 0;
    }

    public int getMaxStackSize() {
        Integer size = getData(DataComponentTypes.MAX_STACK_SIZE);
        return size == null ? 1 : size;
    }

    // ---- meta ----

    public boolean hasItemMeta() {
        return meta != null && !meta.isEmpty();
    }

    /** A copy of the meta (a fresh one of the material's kind when none is set); null for air. */
    public ItemMeta getItemMeta() {
        return meta == null ? StubItemMeta.forMaterial(type) : meta.clone();
    }

    /** Stores a copy of the meta; null clears it. */
    public boolean setItemMeta(ItemMeta itemMeta) {
        meta = itemMeta == null ? null : StubItemMeta.convert(itemMeta, type);
        return meta != null || itemMeta == null;
    }

    // ---- enchantments (kept in the meta) ----

    public int getEnchantmentLevel(Enchantment enchantment) {
        return meta == null ? 0 : meta.getEnchantLevel(enchantment);
    }

    public void addUnsafeEnchantment(Enchantment enchantment, int level) {
        ItemMeta current = getItemMeta();
        if (current == null) {
            throw new IllegalArgumentException("Air cannot be enchanted");
        }
        current.addEnchant(enchantment, level, true);
        setItemMeta(current);
    }

    // ---- data components ----

    private Object effective(DataComponentType type) {
        return components.containsKey(type) ? components.get(type) : ItemPrototypes.value(this.type, type);
    }

    /** The component's value on this stack (set here or the material's own), or null. */
    @SuppressWarnings("unchecked")
    public <T> T getData(DataComponentType.Valued<T> type) {
        return (T) effective(type);
    }

    public boolean hasData(DataComponentType type) {
        return effective(type) != null;
    }

    public <T> void setData(DataComponentType.Valued<T> type, T value) {
        Objects.requireNonNull(value, "value");
        components.put(type, value);
    }

    /** Returns the component to the material's own value. */
    public void resetData(DataComponentType type) {
        components.remove(type);
    }

    /** True when the component is set on this stack rather than taken from the material. */
    public boolean isDataOverridden(DataComponentType type) {
        return components.containsKey(type);
    }

    // ---- copies and comparison ----

    @Override
    public ItemStack clone() {
        try {
            ItemStack copy = (ItemStack) super.clone();
            copy.meta = meta == null ? null : meta.clone();
            copy.components = new LinkedHashMap<>(components);
            return copy;
        } catch (CloneNotSupportedException impossible) {
            throw new AssertionError(impossible);
        }
    }

    /** True when the other stack differs from this one in amount at most. */
    public boolean isSimilar(ItemStack other) {
        if (other == null) {
            return false;
        }
        if (other == this) {
            return true;
        }
        return type == other.type && hasItemMeta() == other.hasItemMeta()
                && (!hasItemMeta() || meta.equals(other.meta)) && components.equals(other.components);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ItemStack that && amount == that.amount && isSimilar(that);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, amount, hasItemMeta() ? meta : null, components);
    }

    @Override
    public String toString() {
        return "ItemStack{" + type + " x " + amount + (hasItemMeta() ? ", " + meta : "")
                + (components.isEmpty() ? "" : ", components=" + components) + "}";
    }
}
