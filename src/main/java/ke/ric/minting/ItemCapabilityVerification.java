/*
 * Checks a minted ItemStack against an ItemCapabilitySpec and throws IllegalStateException,
 * through fail, at the first capability that does not match. verify checks the base material,
 * stack size, durability and tool component first. For FOOD items it then calls verifyFood, and
 * for every item it finishes with verifyEnchantments and verifyAttributes. Fractional values go
 * through same, which allows a small tolerance. The matchesEffect helper is package-visible.
 */
package ke.ric.minting;

import io.papermc.paper.datacomponent.DataComponentTypes;
import io.papermc.paper.datacomponent.item.Consumable;
import io.papermc.paper.datacomponent.item.FoodProperties;
import io.papermc.paper.datacomponent.item.ItemAttributeModifiers;
import io.papermc.paper.datacomponent.item.consumable.ConsumeEffect;

import ke.ric.nexo.ItemCapabilitySpec;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.attribute.Attribute;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemStack;

/** Verifies that runtime data retained every enabled item capability. */
public final class ItemCapabilityVerification {
    /**
     * Largest difference that same still treats as equal; for example 1.00005 against 1.0 differs
     * by 0.00005 and passes.
     */
    private static final double EPSILON = 0.0001D;

    /**
     * Only static checks are used, so no instances are created.
     */
    private ItemCapabilityVerification() {
    }

    /**
     * Fails verification when the returned item does not preserve every enabled
     * material, durability, stack-size, food, tool, enchantment, or attribute field.
     */
    public static void verify(ItemStack item, ItemCapabilitySpec specification) {
        if (item == null || specification == null) {
            throw new IllegalArgumentException("item and capability specification are required");
        }
        // matchMaterial yields null for an unknown name, so an unrecognised material fails the
        // same way as a wrong item type.
        Material material = Material.matchMaterial(specification.baseMaterial());
        if (material == null || item.getType() != material) {
            fail("base material");
        }
        if (specification.maxStackSize() != null) {
            Integer configured = item.getData(DataComponentTypes.MAX_STACK_SIZE);
            // Without its own MAX_STACK_SIZE component the item's reported maximum is used, so a
            // spec equal to the default still passes.
            int actual = configured == null ? item.getMaxStackSize() : configured;
            if (actual != specification.maxStackSize()) {
                fail("stack size");
            }
        }
        if (specification.durability() != null) {
            Integer configured = item.getData(DataComponentTypes.MAX_DAMAGE);
            // Falls back to the material's default maximum durability when no MAX_DAMAGE component
            // is present.
            int actual = configured == null ? item.getType().getMaxDurability() : configured;
            if (actual != specification.durability()) {
                fail("durability");
            }
        }
        // Only the presence of a TOOL component is checked, not its mining rules.
        if (specification.kind() == ItemCapabilitySpec.Kind.TOOL
                && !item.hasData(DataComponentTypes.TOOL)) {
            fail("tool mining behavior");
        }
        if (specification.kind() == ItemCapabilitySpec.Kind.FOOD) {
            verifyFood(item, specification);
        }
        verifyEnchantments(item, specification);
        verifyAttributes(item, specification);
    }

    private static void verifyFood(ItemStack item, ItemCapabilitySpec specification) {
        FoodProperties food = item.getData(DataComponentTypes.FOOD);
        // Nutrition is compared for every FOOD spec, unlike the optional fields below. Because
        // fail throws, the later lines never dereference a null food.
        if (food == null || food.nutrition() != specification.nutrition()) {
            fail("food nutrition");
        }
        if (specification.saturation() != null && !same(food.saturation(), specification.saturation())) {
            fail("food saturation");
        }
        if (specification.canAlwaysEat() != null
                && food.canAlwaysEat() != specification.canAlwaysEat()) {
            fail("always-edible behavior");
        }
        Consumable consumable = item.getData(DataComponentTypes.CONSUMABLE);
        // A missing consumable stops verification here, so the later checks can use it without
        // null checks.
        if (consumable == null) {
            fail("consumable behavior");
        }
        if (specification.consumeSeconds() != null
                && !same(consumable.consumeSeconds(), specification.consumeSeconds())) {
            fail("consumption duration");
        }
        if (specification.consumeAnimation() != null
                && !consumable.animation().name().equalsIgnoreCase(specification.consumeAnimation())) {
            fail("consumption animation");
        }
        // Each expected effect must appear in some ApplyStatusEffects group, with the group's
        // probability taken as its probability. Other consume effects and extra actual effects do
        // not cause a failure.
        for (ItemCapabilitySpec.Effect expected : specification.effects()) {
            boolean found = consumable.consumeEffects().stream()
                    .filter(ConsumeEffect.ApplyStatusEffects.class::isInstance)
                    .map(ConsumeEffect.ApplyStatusEffects.class::cast)
                    .anyMatch(group -> group.effects().stream().anyMatch(effect -> matchesEffect(expected,
                            effect.getType().getKey().toString(), effect.getDuration(), effect.getAmplifier(),
                            group.probability())));
            if (!found) {
                fail("food effect " + expected.id());
            }
        }
    }

    private static void verifyEnchantments(ItemStack item, ItemCapabilitySpec specification) {
        for (ItemCapabilitySpec.Enchantment expected : specification.enchantments()) {
            // fromString yields null for a malformed id, so malformed and unknown ids both fail.
            NamespacedKey key = NamespacedKey.fromString(expected.id());
            Enchantment enchantment = key == null ? null : Enchantment.getByKey(key);
            // A level of zero from getEnchantmentLevel means the enchantment is absent, so the
            // expected level must match exactly.
            if (enchantment == null || item.getEnchantmentLevel(enchantment) != expected.level()) {
                fail("enchantment " + expected.id());
            }
        }
    }

    private static void verifyAttributes(ItemStack item, ItemCapabilitySpec specification) {
        // matchAttribute skips any attribute whose spec value is null.
        matchAttribute(item, Attribute.ATTACK_DAMAGE, specification.attackDamage(), "attack damage");
        matchAttribute(item, Attribute.ATTACK_SPEED, specification.attackSpeed(), "attack speed");
        matchAttribute(item, Attribute.ARMOR, specification.armor(), "armor");
    }

    private static void matchAttribute(ItemStack item, Attribute attribute,
                                       Double expected, String name) {
        if (expected == null) {
            return;
        }
        ItemAttributeModifiers modifiers = item.getData(DataComponentTypes.ATTRIBUTE_MODIFIERS);
        // Passes when any modifier on the attribute has the expected amount; the modifier's
        // operation and slot are not compared.
        if (modifiers == null || modifiers.modifiers().stream().noneMatch(entry ->
                entry.attribute().equals(attribute)
                        && same(entry.modifier().getAmount(), expected))) {
            fail(name);
        }
    }

    private static boolean same(double actual, double expected) {
        return Math.abs(actual - expected) <= EPSILON;
    }

    static boolean matchesEffect(ItemCapabilitySpec.Effect expected, String key,
                                 int durationTicks, int amplifier, double probability) {
        // The key is the effect's full namespaced key string. Seconds become ticks at 20 per
        // second, so 5 seconds requires a duration of 100 ticks.
        return expected.id().equals(key)
                && durationTicks == expected.durationSeconds() * 20
                && amplifier == expected.amplifier()
                && same(probability, expected.probability());
    }

    /**
     * Always throws, so each call ends verification.
     */
    private static void fail(String capability) {
        throw new IllegalStateException("minted item did not preserve " + capability);
    }
}
