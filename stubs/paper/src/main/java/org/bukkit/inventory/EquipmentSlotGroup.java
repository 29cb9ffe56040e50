// Stand-in for the Paper API: org.bukkit.inventory.EquipmentSlotGroup.
package org.bukkit.inventory;

import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/** A named set of equipment slots that an attribute modifier applies in. */
public final class EquipmentSlotGroup {
    private static final Map<String, EquipmentSlotGroup> BY_NAME = new LinkedHashMap<>();

    public static final EquipmentSlotGroup ANY = register("any", EnumSet.allOf(EquipmentSlot.class));
    public static final EquipmentSlotGroup MAINHAND = register("mainhand", EnumSet.of(EquipmentSlot.HAND));
    public static final EquipmentSlotGroup OFFHAND = register("offhand", EnumSet.of(EquipmentSlot.OFF_HAND));
    public static final EquipmentSlotGroup HAND = register("hand", EnumSet.of(EquipmentSlot.HAND, EquipmentSlot.OFF_HAND));
    public static final EquipmentSlotGroup FEET = register("feet", EnumSet.of(EquipmentSlot.FEET));
    public static final EquipmentSlotGroup LEGS = register("legs", EnumSet.of(EquipmentSlot.LEGS));
    public static final EquipmentSlotGroup CHEST = register("chest", EnumSet.of(EquipmentSlot.CHEST));
    public static final EquipmentSlotGroup HEAD = register("head", EnumSet.of(EquipmentSlot.HEAD));
    public static final EquipmentSlotGroup ARMOR = register("armor",
            EnumSet.of(EquipmentSlot.FEET, EquipmentSlot.LEGS, EquipmentSlot.CHEST, EquipmentSlot.HEAD, EquipmentSlot.BODY));
    public static final EquipmentSlotGroup BODY = register("body", EnumSet.of(EquipmentSlot.BODY));

    private final String name;
    private final Set<EquipmentSlot> slots;

    private EquipmentSlotGroup(String name, Set<EquipmentSlot> slots) {
        this.name = name;
        this.slots = slots;
    }

    private static EquipmentSlotGroup register(String name, Set<EquipmentSlot> slots) {
        EquipmentSlotGroup group = new EquipmentSlotGroup(name, slots);
        BY_NAME.put(name, group);
        return group;
    }

    /** Looks a group up by name ("mainhand", "ARMOR", ...); null when unknown. */
    public static EquipmentSlotGroup getByName(String name) {
        // A null name gives null in this stub, where Bukkit's lookup rejects it with an
        // IllegalArgumentException.
        return name == null ? null : BY_NAME.get(name.toLowerCase(Locale.ROOT));
    }

    /**
     * Paper's class implements Predicate<EquipmentSlot> through this method; this stub does not,
     * so a group cannot be passed where a Predicate is expected.
     */
    public boolean test(EquipmentSlot slot) {
        return slots.contains(slot);
    }

    @Override
    public String toString() {
        return name;
    }
}
