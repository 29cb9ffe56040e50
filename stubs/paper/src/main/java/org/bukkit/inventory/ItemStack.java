// Stand-in for the Paper API: org.bukkit.inventory.ItemStack.
package org.bukkit.inventory;

import io.papermc.paper.datacomponent.DataComponentType;
import io.papermc.paper.datacomponent.DataComponentTypes;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.host.StubItemMeta;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * A stack of items. Meta is copied in and out; data components are kept as overrides on top of
 * the material's own values (its stack size and durability).
 */
public class ItemStack implements Cloneable {
    /** Marks a component removed even though the material has it. */
    private static final Object UNSET = new Object();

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

    public static ItemStack of(Material type) {
        return new ItemStack(type);
    }

    public static ItemStack of(Material type, int amount) {
        return new ItemStack(type, amount);
    }

    public static ItemStack empty() {
        return new ItemStack(Material.AIR, 0);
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

    public boolean editMeta(Consumer<? super ItemMeta> consumer) {
        return editMeta(ItemMeta.class, consumer);
    }

    public <M extends ItemMeta> boolean editMeta(Class<M> metaClass, Consumer<? super M> consumer) {
        ItemMeta current = getItemMeta();
        if (!metaClass.isInstance(current)) {
            return false;
        }
        consumer.accept(metaClass.cast(current));
        return setItemMeta(current);
    }

    // ---- enchantments (kept in the meta) ----

    public int getEnchantmentLevel(Enchantment enchantment) {
        return meta == null ? 0 : meta.getEnchantLevel(enchantment);
    }

    public boolean containsEnchantment(Enchantment enchantment) {
        return getEnchantmentLevel(enchantment) > 0;
    }

    public Map<Enchantment, Integer> getEnchantments() {
        return meta == null ? Map.of() : meta.getEnchants();
    }

    /** Adds an enchantment within its level range; a level outside it throws IllegalArgumentException. */
    public void addEnchantment(Enchantment enchantment, int level) {
        if (level < enchantment.getStartLevel() || level > enchantment.getMaxLevel()) {
            throw new IllegalArgumentException("Enchantment level " + level + " is not valid for " + enchantment.getKey());
        }
        addUnsafeEnchantment(enchantment, level);
    }

    public void addUnsafeEnchantment(Enchantment enchantment, int level) {
        ItemMeta current = getItemMeta();
        if (current == null) {
            throw new IllegalArgumentException("Air cannot be enchanted");
        }
        current.addEnchant(enchantment, level, true);
        setItemMeta(current);
    }

    public int removeEnchantment(Enchantment enchantment) {
        int level = getEnchantmentLevel(enchantment);
        if (level > 0) {
            ItemMeta current = getItemMeta();
            current.removeEnchant(enchantment);
            setItemMeta(current);
        }
        return level;
    }

    // ---- data components ----

    /** The material's own value of a component, or null when it has none. */
    private Object prototype(DataComponentType type) {
        if (type == DataComponentTypes.MAX_STACK_SIZE) {
            return this.type.isAir() ? null : this.type.getMaxStackSize();
        }
        if (type == DataComponentTypes.MAX_DAMAGE) {
            return this.type.getMaxDurability() > 0 ? (int) this.type.getMaxDurability() : null;
        }
        if (type == DataComponentTypes.DAMAGE) {
            return this.type.getMaxDurability() > 0 ? 0 : null;
        }
        return null;
    }

    private Object effective(DataComponentType type) {
        Object value = components.containsKey(type) ? components.get(type) : prototype(type);
        return value == UNSET ? null : value;
    }

    /** The component's value on this stack (set here or the material's own), or null. */
    @SuppressWarnings("unchecked")
    public <T> T getData(DataComponentType.Valued<T> type) {
        return (T) effective(type);
    }

    public <T> T getDataOrDefault(DataComponentType.Valued<? extends T> type, T fallback) {
        Object value = effective(type);
        @SuppressWarnings("unchecked")
        T typed = (T) value;
        return value == null ? fallback : typed;
    }

    public boolean hasData(DataComponentType type) {
        return effective(type) != null;
    }

    public <T> void setData(DataComponentType.Valued<T> type, T value) {
        Objects.requireNonNull(value, "value");
        components.put(type, value);
    }

    public void setData(DataComponentType.NonValued type) {
        components.put(type, Boolean.TRUE);
    }

    /** Removes the component, even one the material has of its own. */
    public void unsetData(DataComponentType type) {
        components.put(type, UNSET);
    }

    /** Returns the component to the material's own value. */
    public void resetData(DataComponentType type) {
        components.remove(type);
    }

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
