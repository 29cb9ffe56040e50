// Stand-in for Nexo's com.nexomc.nexo.items.ItemBuilder: one configured item, built into fresh ItemStacks.
package com.nexomc.nexo.items;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import io.papermc.paper.datacomponent.DataComponentTypes;
import io.papermc.paper.datacomponent.item.Consumable;
import io.papermc.paper.datacomponent.item.FoodProperties;
import io.papermc.paper.datacomponent.item.ItemAttributeModifiers;
import io.papermc.paper.datacomponent.item.consumable.ConsumeEffect;
import io.papermc.paper.datacomponent.item.consumable.ItemUseAnimation;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.EquipmentSlotGroup;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * Reads one item section: material, itemname, lore, Components (item_model, max_stack_size,
 * max_damage, food, consumable), Enchantments, AttributeModifiers and PersistentData.
 */
public final class ItemBuilder {
    private final ItemStack template;

    /**
     * Every key Nexo reads outside the list above is ignored here, so items get no model or
     * texture beyond an explicit item_model. An unknown material, enchantment, effect, attribute,
     * slot, operation or key throws, and NexoItems.load then logs and skips the item.
     */
    public ItemBuilder(ConfigurationSection section) {
        Material material = Material.matchMaterial(section.getString("material", "PAPER"));
        if (material == null) {
            throw new IllegalArgumentException("unknown material " + section.getString("material"));
        }
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (section.isString("itemname")) {
            meta.itemName(Component.text(section.getString("itemname")));
        }
        List<Component> lore = section.getStringList("lore").stream().<Component>map(Component::text).toList();
        meta.lore(lore);
        for (Map<?, ?> entry : section.getMapList("PersistentData")) {
            // Only STRING persistent data is accepted here, while Nexo also stores other data
            // types. Any other type throws, so the whole item is skipped.
            if (!"STRING".equals(String.valueOf(entry.get("type")).toUpperCase(Locale.ROOT))) {
                throw new IllegalArgumentException("unsupported persistent data type " + entry.get("type"));
            }
            meta.getPersistentDataContainer().set(key(entry.get("key")), PersistentDataType.STRING,
                    String.valueOf(entry.get("value")));
        }
        item.setItemMeta(meta);
        for (Map<?, ?> entry : section.getMapList("Enchantments")) {
            Enchantment enchantment = Registry.ENCHANTMENT.get(key(entry.get("id")));
            if (enchantment == null) throw new IllegalArgumentException("unknown enchantment " + entry.get("id"));
            item.addUnsafeEnchantment(enchantment, number(entry, "level", 1).intValue());
        }
        ConfigurationSection components = section.getConfigurationSection("Components");
        if (components != null) {
            components(item, components);
        }
        List<Map<?, ?>> modifiers = section.getMapList("AttributeModifiers");
        if (!modifiers.isEmpty()) {
            ItemAttributeModifiers.Builder attributes = ItemAttributeModifiers.itemAttributes();
            for (Map<?, ?> entry : modifiers) {
                String name = String.valueOf(entry.get("attribute")).toLowerCase(Locale.ROOT);
                Attribute attribute = Registry.ATTRIBUTE.get(NamespacedKey.minecraft(name));
                EquipmentSlotGroup slot = EquipmentSlotGroup.getByName(String.valueOf(entry.get("slot")));
                if (attribute == null || slot == null) throw new IllegalArgumentException("bad attribute modifier " + entry);
                attributes.addModifier(attribute, new AttributeModifier(key(entry.get("key")),
                        number(entry, "amount", 0).doubleValue(),
                        AttributeModifier.Operation.valueOf(String.valueOf(entry.get("operation"))), slot));
            }
            item.setData(DataComponentTypes.ATTRIBUTE_MODIFIERS, attributes.build());
        }
        template = item;
    }

    /** A fresh copy of the configured item. */
    public ItemStack build() {
        return template.clone();
    }

    private static void components(ItemStack item, ConfigurationSection components) {
        if (components.isString("item_model")) {
            item.setData(DataComponentTypes.ITEM_MODEL, Key.key(components.getString("item_model")));
        }
        if (components.contains("max_stack_size")) {
            item.setData(DataComponentTypes.MAX_STACK_SIZE, components.getInt("max_stack_size"));
        }
        if (components.contains("max_damage")) {
            item.setData(DataComponentTypes.MAX_DAMAGE, components.getInt("max_damage"));
        }
        ConfigurationSection food = components.getConfigurationSection("food");
        if (food != null) {
            item.setData(DataComponentTypes.FOOD, FoodProperties.food().nutrition(food.getInt("nutrition"))
                    .saturation((float) food.getDouble("saturation"))
                    .canAlwaysEat(food.getBoolean("can_always_eat")).build());
        }
        ConfigurationSection consumable = components.getConfigurationSection("consumable");
        if (consumable != null) {
            Consumable.Builder builder = Consumable.consumable()
                    .consumeSeconds((float) consumable.getDouble("consume_seconds", 1.6))
                    .animation(ItemUseAnimation.valueOf(consumable.getString("animation", "eat").toUpperCase(Locale.ROOT)));
            // Durations are configured in seconds and held in ticks.
            for (Map<?, ?> effect : consumable.getMapList("effects")) {
                PotionEffectType type = Registry.EFFECT.get(key(effect.get("id")));
                if (type == null) throw new IllegalArgumentException("unknown effect " + effect.get("id"));
                builder.addEffect(ConsumeEffect.applyStatusEffects(List.of(new PotionEffect(type,
                        number(effect, "duration_seconds", 0).intValue() * 20,
                        number(effect, "amplifier", 0).intValue())),
                        number(effect, "probability", 1).floatValue()));
            }
            item.setData(DataComponentTypes.CONSUMABLE, builder.build());
        }
    }

    private static NamespacedKey key(Object text) {
        NamespacedKey key = NamespacedKey.fromString(String.valueOf(text));
        if (key == null) throw new IllegalArgumentException("bad key " + text);
        return key;
    }

    private static Number number(Map<?, ?> entry, String name, Number fallback) {
        Object value = entry.get(name);
        return value == null ? fallback : value instanceof Number number ? number : Double.valueOf(value.toString());
    }
}
