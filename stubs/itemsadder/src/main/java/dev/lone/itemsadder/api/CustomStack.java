// Stand-in for ItemsAdder's dev.lone.itemsadder.api.CustomStack: a registered custom item and the registry by namespaced id.
package dev.lone.itemsadder.api;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;
import java.util.stream.Stream;

import io.papermc.paper.datacomponent.DataComponentTypes;
import io.papermc.paper.datacomponent.item.Consumable;
import io.papermc.paper.datacomponent.item.FoodProperties;
import io.papermc.paper.datacomponent.item.ItemAttributeModifiers;
import io.papermc.paper.datacomponent.item.consumable.ConsumeEffect;
import io.papermc.paper.datacomponent.item.consumable.ItemUseAnimation;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.EquipmentSlotGroup;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * Holds the registry that load builds and replaces as a whole; getInstance and isInRegistry read
 * it, and getItemStack hands out clones of each item's template. ItemsAdder itself reads far more
 * of an item's configuration. This stub reads only the keys named on build. It logs and skips any
 * file or item that fails, and when an id is defined twice, the first definition stays.
 */
public final class CustomStack {
    private static volatile Map<String, CustomStack> registry = Map.of();

    private final String namespacedId;
    private final ItemStack template;

    private CustomStack(String namespacedId, ItemStack template) {
        this.namespacedId = namespacedId;
        this.template = template;
    }

    /** The registered item, or null. */
    public static CustomStack getInstance(String namespacedId) {
        return namespacedId == null ? null : registry.get(namespacedId);
    }

    public static boolean isInRegistry(String namespacedId) {
        return namespacedId != null && registry.containsKey(namespacedId);
    }

    /** A fresh copy of the configured item. */
    public ItemStack getItemStack() {
        return template.clone();
    }

    public String getNamespacedID() {
        return namespacedId;
    }

    /**
     * Reads every .yml file under contents/, each with an info.namespace and an items section, and
     * replaces the registry. A file or item that cannot be read is logged and skipped.
     */
    public static int load(Path contents, Logger logger) {
        Map<String, CustomStack> loaded = new LinkedHashMap<>();
        List<Path> files;
        try (Stream<Path> walk = Files.isDirectory(contents) ? Files.walk(contents) : Stream.empty()) {
            files = walk.filter(file -> file.toString().endsWith(".yml")).sorted().toList();
        } catch (IOException error) {
            logger.warning("Could not list " + contents + ": " + error.getMessage());
            files = List.of();
        }
        for (Path file : files) {
            YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file.toFile());
            String namespace = yaml.getString("info.namespace");
            ConfigurationSection items = yaml.getConfigurationSection("items");
            if (namespace == null || items == null) continue;
            for (String id : items.getKeys(false)) {
                String namespacedId = namespace + ":" + id;
                try {
                    ItemStack item = build(namespace, id, items.getConfigurationSection(id));
                    if (loaded.putIfAbsent(namespacedId, new CustomStack(namespacedId, item)) != null) {
                        logger.warning("Item " + namespacedId + " is already defined");
                    }
                } catch (RuntimeException error) {
                    logger.warning("Skipping item " + namespacedId + " in " + file.getFileName() + ": " + error.getMessage());
                }
            }
        }
        registry = Collections.unmodifiableMap(loaded);
        return loaded.size();
    }

    /**
     * Reads name, material, lore, max_stack_size, durability, attribute_modifiers (per slot,
     * camel-case attribute names), consumable (food values, time, animation, effects) and
     * enchantments.
     */
    private static ItemStack build(String namespace, String id, ConfigurationSection section) {
        // Every other key ItemsAdder supports is ignored, including its resource and texture
        // settings and its behaviours. So no item built here carries a custom model, and an
        // unrecognised key never causes an error.
        Material material = Material.matchMaterial(section.getString("material", "PAPER"));
        if (material == null) throw new IllegalArgumentException("unknown material " + section.getString("material"));
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (section.isString("name")) meta.displayName(Component.text(section.getString("name")));
        meta.lore(section.getStringList("lore").stream().<Component>map(Component::text).toList());
        item.setItemMeta(meta);
        if (section.contains("max_stack_size")) {
            item.setData(DataComponentTypes.MAX_STACK_SIZE, section.getInt("max_stack_size"));
        }
        if (section.contains("durability.max_durability")) {
            item.setData(DataComponentTypes.MAX_DAMAGE, section.getInt("durability.max_durability"));
        }
        ConfigurationSection slots = section.getConfigurationSection("attribute_modifiers");
        if (slots != null) {
            ItemAttributeModifiers.Builder attributes = ItemAttributeModifiers.itemAttributes();
            for (String slotName : slots.getKeys(false)) {
                EquipmentSlotGroup slot = EquipmentSlotGroup.getByName(slotName);
                ConfigurationSection values = slots.getConfigurationSection(slotName);
                if (slot == null || values == null) throw new IllegalArgumentException("unknown slot " + slotName);
                for (String name : values.getKeys(false)) {
                    // attackDamage names the attribute minecraft:attack_damage.
                    String attributeKey = name.replaceAll("([A-Z])", "_$1").toLowerCase(Locale.ROOT);
                    Attribute attribute = Registry.ATTRIBUTE.get(NamespacedKey.minecraft(attributeKey));
                    if (attribute == null) throw new IllegalArgumentException("unknown attribute " + name);
                    attributes.addModifier(attribute, new AttributeModifier(
                            new NamespacedKey(namespace, id + "_" + attributeKey + "_" + slotName),
                            values.getDouble(name), AttributeModifier.Operation.ADD_NUMBER, slot));
                }
            }
            item.setData(DataComponentTypes.ATTRIBUTE_MODIFIERS, attributes.build());
        }
        ConfigurationSection consumable = section.getConfigurationSection("consumable");
        if (consumable != null) {
            if (consumable.contains("nutrition") || consumable.contains("saturation")) {
                item.setData(DataComponentTypes.FOOD, FoodProperties.food().nutrition(consumable.getInt("nutrition"))
                        .saturation((float) consumable.getDouble("saturation"))
                        .canAlwaysEat(consumable.getBoolean("can_always_eat")).build());
            }
            Consumable.Builder builder = Consumable.consumable()
                    .consumeSeconds((float) consumable.getDouble("consume_seconds", 1.6))
                    .animation(ItemUseAnimation.valueOf(consumable.getString("animation", "eat").toUpperCase(Locale.ROOT)));
            // Durations are configured in seconds and held in ticks.
            for (Map<?, ?> effect : consumable.getMapList("effects")) {
                PotionEffectType type = Registry.EFFECT.get(NamespacedKey.fromString(String.valueOf(effect.get("id"))));
                if (type == null) throw new IllegalArgumentException("unknown effect " + effect.get("id"));
                builder.addEffect(ConsumeEffect.applyStatusEffects(List.of(new PotionEffect(type,
                        number(effect, "duration_seconds", 0).intValue() * 20, number(effect, "amplifier", 0).intValue())),
                        number(effect, "probability", 1).floatValue()));
            }
            item.setData(DataComponentTypes.CONSUMABLE, builder.build());
        }
        for (Map<?, ?> entry : section.getMapList("enchantments")) {
            Enchantment enchantment = Registry.ENCHANTMENT.get(NamespacedKey.fromString(String.valueOf(entry.get("id"))));
            if (enchantment == null) throw new IllegalArgumentException("unknown enchantment " + entry.get("id"));
            item.addUnsafeEnchantment(enchantment, number(entry, "level", 1).intValue());
        }
        return item;
    }

    private static Number number(Map<?, ?> entry, String name, Number fallback) {
        Object value = entry.get(name);
        return value == null ? fallback : value instanceof Number number ? number : Double.valueOf(value.toString());
    }
}
