// Stand-in for the Paper API: org.bukkit.attribute.AttributeModifier.
package org.bukkit.attribute;

import java.util.Objects;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.EquipmentSlotGroup;

/** An amount added to an attribute while the item sits in a slot group. */
public final class AttributeModifier implements Keyed {
    public enum Operation {
        ADD_NUMBER,
        ADD_SCALAR,
        MULTIPLY_SCALAR_1
    }

    private final NamespacedKey key;
    private final double amount;
    private final Operation operation;
    private final EquipmentSlotGroup slot;

    public AttributeModifier(NamespacedKey key, double amount, Operation operation) {
        this(key, amount, operation, EquipmentSlotGroup.ANY);
    }

    public AttributeModifier(NamespacedKey key, double amount, Operation operation, EquipmentSlotGroup slot) {
        // A null key or operation throws NullPointerException here, and a null slot group falls
        // back to ANY, whereas Bukkit rejects all three with IllegalArgumentException.
        this.key = Objects.requireNonNull(key, "key");
        this.amount = amount;
        this.operation = Objects.requireNonNull(operation, "operation");
        this.slot = slot == null ? EquipmentSlotGroup.ANY : slot;
    }

    @Override
    public NamespacedKey getKey() {
        return key;
    }

    public double getAmount() {
        return amount;
    }

    public Operation getOperation() {
        return operation;
    }

    public EquipmentSlotGroup getSlotGroup() {
        return slot;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof AttributeModifier that && key.equals(that.key) && amount == that.amount
                && operation == that.operation && slot.equals(that.slot);
    }

    @Override
    public int hashCode() {
        return Objects.hash(key, amount, operation, slot);
    }

    @Override
    public String toString() {
        return "AttributeModifier{" + key + ", " + amount + ", " + operation + ", " + slot + "}";
    }
}
