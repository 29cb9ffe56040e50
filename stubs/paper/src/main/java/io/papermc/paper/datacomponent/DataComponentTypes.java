// Stand-in for the Paper API: io.papermc.paper.datacomponent.DataComponentTypes.
package io.papermc.paper.datacomponent;

import io.papermc.paper.datacomponent.item.Consumable;
import io.papermc.paper.datacomponent.item.FoodProperties;
import io.papermc.paper.datacomponent.item.ItemAttributeModifiers;
import io.papermc.paper.datacomponent.item.Tool;

import net.kyori.adventure.key.Key;

import org.bukkit.NamespacedKey;

/** The item data components this server knows. */
public final class DataComponentTypes {
    /**
     * Only eight components are declared here, unlike Paper's DataComponentTypes, which has many
     * more, such as lore and enchantments. Code using a component not declared here will not
     * compile against this stub.
     */
    public static final DataComponentType.Valued<Integer> MAX_STACK_SIZE = valued("max_stack_size");
    public static final DataComponentType.Valued<Integer> MAX_DAMAGE = valued("max_damage");
    public static final DataComponentType.Valued<Integer> DAMAGE = valued("damage");
    public static final DataComponentType.Valued<Key> ITEM_MODEL = valued("item_model");
    public static final DataComponentType.Valued<Tool> TOOL = valued("tool");
    public static final DataComponentType.Valued<FoodProperties> FOOD = valued("food");
    public static final DataComponentType.Valued<Consumable> CONSUMABLE = valued("consumable");
    public static final DataComponentType.Valued<ItemAttributeModifiers> ATTRIBUTE_MODIFIERS =
            valued("attribute_modifiers");

    private DataComponentTypes() {
    }

    private static <T> DataComponentType.Valued<T> valued(String name) {
        return new ValuedType<>(NamespacedKey.minecraft(name));
    }

    private record ValuedType<T>(NamespacedKey key) implements DataComponentType.Valued<T> {
        @Override
        public NamespacedKey getKey() {
            return key;
        }

        @Override
        public String toString() {
            return key.toString();
        }
    }
}
