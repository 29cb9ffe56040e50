// Stand-in for the Paper API (in-memory host): the data components each material has of its own.
package org.bukkit.host;

import io.papermc.paper.datacomponent.DataComponentType;
import io.papermc.paper.datacomponent.DataComponentTypes;
import io.papermc.paper.datacomponent.item.Consumable;
import io.papermc.paper.datacomponent.item.FoodProperties;
import io.papermc.paper.datacomponent.item.Tool;
import io.papermc.paper.datacomponent.item.consumable.ConsumeEffect;
import io.papermc.paper.datacomponent.item.consumable.ItemUseAnimation;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * A material's own components, which an item stack has until it sets or resets them: stack size,
 * durability, the tool component of tools and swords, and food with its consumable for foods.
 */
public final class ItemPrototypes {
    /**
     * Only the materials filled in below have food or consumable components, so other vanilla
     * foods, such as raw meats or potatoes, get null here.
     */
    private static final Map<Material, FoodProperties> FOOD = new EnumMap<>(Material.class);
    private static final Map<Material, Consumable> CONSUMABLE = new EnumMap<>(Material.class);

    static {
        food(Material.APPLE, 4, 2.4F);
        food(Material.BAKED_POTATO, 5, 6.0F);
        food(Material.BREAD, 5, 6.0F);
        food(Material.CARROT, 3, 3.6F);
        food(Material.COOKED_BEEF, 8, 12.8F);
        food(Material.COOKED_CHICKEN, 6, 7.2F);
        food(Material.COOKED_COD, 5, 6.0F);
        food(Material.COOKED_MUTTON, 6, 9.6F);
        food(Material.COOKED_PORKCHOP, 8, 12.8F);
        food(Material.COOKED_RABBIT, 5, 6.0F);
        food(Material.COOKED_SALMON, 6, 9.6F);
        food(Material.COOKIE, 2, 0.4F);
        food(Material.DRIED_KELP, 1, 0.6F);
        food(Material.GOLDEN_CARROT, 6, 14.4F);
        food(Material.MELON_SLICE, 2, 1.2F);
        food(Material.PUMPKIN_PIE, 8, 4.8F);
        food(Material.SWEET_BERRIES, 2, 0.4F);
        food(Material.MUSHROOM_STEW, 6, 7.2F);
        food(Material.RABBIT_STEW, 10, 12.0F);
        FOOD.put(Material.GOLDEN_APPLE, new FoodProperties(4, 9.6F, true));
        CONSUMABLE.put(Material.GOLDEN_APPLE, Consumable.consumable()
                .addEffect(ConsumeEffect.applyStatusEffects(List.of(
                        new PotionEffect(PotionEffectType.REGENERATION, 100, 1),
                        new PotionEffect(PotionEffectType.ABSORPTION, 2400, 0)), 1.0F))
                .build());
        CONSUMABLE.put(Material.DRIED_KELP, Consumable.consumable().consumeSeconds(0.8F).build());
        // The vanilla honey bottle's consumable also removes poison when drunk; this one has no
        // consume effect.
        FOOD.put(Material.HONEY_BOTTLE, new FoodProperties(6, 1.2F, false));
        CONSUMABLE.put(Material.HONEY_BOTTLE, Consumable.consumable().consumeSeconds(2.0F)
                .animation(ItemUseAnimation.DRINK).build());
    }

    private ItemPrototypes() {
    }

    private static void food(Material material, int nutrition, float saturation) {
        FOOD.put(material, new FoodProperties(nutrition, saturation, false));
        CONSUMABLE.put(material, Consumable.consumable().build());
    }

    private static boolean tool(Material material) {
        String name = material.name();
        return material == Material.SHEARS || name.endsWith("_PICKAXE") || name.endsWith("_AXE")
                || name.endsWith("_SHOVEL") || name.endsWith("_HOE") || name.endsWith("_SWORD");
    }

    /** The material's own value of the component, or null when it has none. */
    public static Object value(Material material, DataComponentType type) {
        if (material.isAir()) {
            return null;
        }
        boolean durable = material.getMaxDurability() > 0;
        if (type == DataComponentTypes.MAX_STACK_SIZE) {
            return material.getMaxStackSize();
        }
        if (type == DataComponentTypes.MAX_DAMAGE) {
            return durable ? (int) material.getMaxDurability() : null;
        }
        if (type == DataComponentTypes.DAMAGE) {
            return durable ? 0 : null;
        }
        if (type == DataComponentTypes.TOOL) {
            // This tool has no block rules, so no block mines faster with it, whereas vanilla
            // tools list the blocks they mine quickly and correctly.
            return tool(material) ? new Tool(1.0F, material.name().endsWith("_SWORD") ? 2 : 1) : null;
        }
        if (type == DataComponentTypes.FOOD) {
            return FOOD.get(material);
        }
        if (type == DataComponentTypes.CONSUMABLE) {
            return CONSUMABLE.get(material);
        }
        return null;
    }
}
