// Stand-in for the CraftEngine server plug-in: its Bukkit main class, the /ce reload all command and its item loader.
package net.momirealms.craftengine.bukkit;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Stream;

import io.papermc.paper.datacomponent.DataComponentTypes;
import io.papermc.paper.datacomponent.item.Consumable;
import io.papermc.paper.datacomponent.item.FoodProperties;
import io.papermc.paper.datacomponent.item.ItemAttributeModifiers;
import io.papermc.paper.datacomponent.item.consumable.ConsumeEffect;
import io.papermc.paper.datacomponent.item.consumable.ItemUseAnimation;

import net.kyori.adventure.text.Component;
import net.momirealms.craftengine.bukkit.api.event.AsyncResourcePackGenerateEvent;
import net.momirealms.craftengine.bukkit.api.event.CraftEngineReloadEvent;
import net.momirealms.craftengine.core.item.BuildableItem;
import net.momirealms.craftengine.core.item.ItemManager;
import net.momirealms.craftengine.core.plugin.CraftEngine;
import net.momirealms.craftengine.core.util.Key;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.EquipmentSlotGroup;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/** Loads the items of every package under resources/ (a folder with a pack.yml) from its configuration/ files. */
public final class CraftEnginePlugin extends JavaPlugin {
    /** Minecraft's modifier operation names. */
    private static final Map<String, AttributeModifier.Operation> OPERATIONS = Map.of(
            "add_value", AttributeModifier.Operation.ADD_NUMBER,
            "add_multiplied_base", AttributeModifier.Operation.ADD_SCALAR,
            "add_multiplied_total", AttributeModifier.Operation.MULTIPLY_SCALAR_1);

    private final ItemManager<ItemStack> items = new ItemManager<>();

    @Override
    public void onEnable() {
        CraftEngine.start(items);
        reloadAll();
    }

    @Override
    public void onDisable() {
        CraftEngine.start(null);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Only "reload all" is handled here, and any other arguments return false; CraftEngine's
        // own /ce command also has further subcommands.
        if (args.length != 2 || !args[0].equalsIgnoreCase("reload") || !args[1].equalsIgnoreCase("all")) {
            return false;
        }
        sender.sendMessage("CraftEngine loaded " + reloadAll() + " items and generated its resource pack.");
        return true;
    }

    /** Replaces the items, then announces the reload and the generated pack. */
    private int reloadAll() {
        Map<Key, BuildableItem<ItemStack>> loaded = new LinkedHashMap<>();
        for (Path file : configurationFiles(getDataFolder().toPath().resolve("resources"))) {
            ConfigurationSection section = YamlConfiguration.loadConfiguration(file.toFile()).getConfigurationSection("items");
            if (section == null) continue;
            for (String id : section.getKeys(false)) {
                Key key = Key.of(id);
                try {
                    ItemStack template = build(section.getConfigurationSection(id));
                    if (loaded.putIfAbsent(key, new BuildableItem<>(key, context -> template.clone())) != null) {
                        getLogger().warning("Item " + id + " is already defined");
                    }
                } catch (RuntimeException error) {
                    getLogger().warning("Skipping item " + id + " in " + file.getFileName() + ": " + error.getMessage());
                }
            }
        }
        items.replace(loaded);
        getServer().getPluginManager().callEvent(new CraftEngineReloadEvent());
        // Only this event is fired here, and this stub writes no resource pack, unlike
        // CraftEngine, which generates its resource pack from the loaded packages during a full
        // reload.
        getServer().getPluginManager().callEvent(new AsyncResourcePackGenerateEvent());
        return loaded.size();
    }

    private List<Path> configurationFiles(Path resources) {
        try (Stream<Path> packages = Files.isDirectory(resources) ? Files.list(resources) : Stream.empty()) {
            List<Path> files = new ArrayList<>();
            for (Path pack : packages.filter(folder -> Files.isRegularFile(folder.resolve("pack.yml"))).sorted().toList()) {
                Path configuration = pack.resolve("configuration");
                if (!Files.isDirectory(configuration)) continue;
                try (Stream<Path> walk = Files.walk(configuration)) {
                    walk.filter(file -> file.toString().endsWith(".yml")).sorted().forEach(files::add);
                }
            }
            return files;
        } catch (IOException error) {
            getLogger().warning("Could not list " + resources + ": " + error.getMessage());
            return List.of();
        }
    }

    /**
     * Reads material and the data block: item_name and lore (MiniMessage tags are dropped),
     * max_stack_size, max_damage, food, consumable, enchantments and attribute_modifiers.
     */
    private static ItemStack build(ConfigurationSection section) {
        Material material = Material.matchMaterial(section.getString("material", "paper"));
        if (material == null) throw new IllegalArgumentException("unknown material " + section.getString("material"));
        ItemStack item = new ItemStack(material);
        ConfigurationSection data = section.getConfigurationSection("data");
        if (data == null) return item;
        ItemMeta meta = item.getItemMeta();
        if (data.isString("item_name")) meta.itemName(Component.text(plain(data.getString("item_name"))));
        meta.lore(data.getStringList("lore").stream().<Component>map(line -> Component.text(plain(line))).toList());
        item.setItemMeta(meta);
        if (data.contains("max_stack_size")) item.setData(DataComponentTypes.MAX_STACK_SIZE, data.getInt("max_stack_size"));
        if (data.contains("max_damage")) item.setData(DataComponentTypes.MAX_DAMAGE, data.getInt("max_damage"));
        ConfigurationSection food = data.getConfigurationSection("food");
        if (food != null) {
            item.setData(DataComponentTypes.FOOD, FoodProperties.food().nutrition(food.getInt("nutrition"))
                    .saturation((float) food.getDouble("saturation")).canAlwaysEat(food.getBoolean("can_always_eat")).build());
        }
        ConfigurationSection consumable = data.getConfigurationSection("consumable");
        if (consumable != null) {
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
        for (Map<?, ?> entry : data.getMapList("enchantments")) {
            Enchantment enchantment = Registry.ENCHANTMENT.get(NamespacedKey.fromString(String.valueOf(entry.get("id"))));
            if (enchantment == null) throw new IllegalArgumentException("unknown enchantment " + entry.get("id"));
            item.addUnsafeEnchantment(enchantment, number(entry, "level", 1).intValue());
        }
        List<Map<?, ?>> modifiers = data.getMapList("attribute_modifiers");
        if (!modifiers.isEmpty()) {
            ItemAttributeModifiers.Builder attributes = ItemAttributeModifiers.itemAttributes();
            for (Map<?, ?> entry : modifiers) {
                Attribute attribute = Registry.ATTRIBUTE.get(NamespacedKey.fromString(String.valueOf(entry.get("type"))));
                AttributeModifier.Operation operation = OPERATIONS.get(String.valueOf(entry.get("operation")));
                EquipmentSlotGroup slot = EquipmentSlotGroup.getByName(String.valueOf(entry.get("slot")));
                NamespacedKey id = NamespacedKey.fromString(String.valueOf(entry.get("id")));
                if (attribute == null || operation == null || slot == null || id == null) {
                    throw new IllegalArgumentException("bad attribute modifier " + entry);
                }
                attributes.addModifier(attribute, new AttributeModifier(id, number(entry, "amount", 0).doubleValue(), operation, slot));
            }
            item.setData(DataComponentTypes.ATTRIBUTE_MODIFIERS, attributes.build());
        }
        return item;
    }

    /** Drops MiniMessage tags such as <!i>, keeping the text. */
    private static String plain(String text) {
        return text.replaceAll("<[^<>]*>", "");
    }

    private static Number number(Map<?, ?> entry, String name, Number fallback) {
        Object value = entry.get(name);
        return value == null ? fallback : value instanceof Number number ? number : Double.valueOf(value.toString());
    }
}
