// Stand-in for the Paper API: io.papermc.paper.datacomponent.item.ItemAttributeModifiers.
package io.papermc.paper.datacomponent.item;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.inventory.EquipmentSlotGroup;

/** The attribute modifiers component: each modifier with the attribute it changes. */
public record ItemAttributeModifiers(List<Entry> modifiers) {
    public ItemAttributeModifiers {
        modifiers = List.copyOf(modifiers);
    }

    public static Builder itemAttributes() {
        return new Builder();
    }

    public record Entry(Attribute attribute, AttributeModifier modifier) {
        public EquipmentSlotGroup getGroup() {
            return modifier.getSlotGroup();
        }
    }

    public static final class Builder {
        private final List<Entry> entries = new ArrayList<>();

        private Builder() {
        }

        public Builder addModifier(Attribute attribute, AttributeModifier modifier) {
            entries.add(new Entry(attribute, modifier));
            return this;
        }

        /** Adds the modifier with its slot group replaced by the given one. */
        public Builder addModifier(Attribute attribute, AttributeModifier modifier, EquipmentSlotGroup group) {
            return addModifier(attribute, new AttributeModifier(modifier.getKey(), modifier.getAmount(),
                    modifier.getOperation(), group));
        }

        public ItemAttributeModifiers build() {
            return new ItemAttributeModifiers(entries);
        }
    }
}
