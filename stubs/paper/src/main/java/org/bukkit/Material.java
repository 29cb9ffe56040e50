// Stand-in for the Paper API: org.bukkit.Material (only the item materials this server needs).
package org.bukkit;

import java.util.Locale;

/** Item types with their vanilla stack size and durability. */
public enum Material implements Keyed {
    AIR(0, 0, false),
    PAPER(64, 0, false),
    STICK(64, 0, false),
    BONE(64, 0, false),
    BLAZE_ROD(64, 0, false),
    IRON_INGOT(64, 0, false),
    GOLD_INGOT(64, 0, false),
    DIAMOND(64, 0, false),
    EMERALD(64, 0, false),
    AMETHYST_SHARD(64, 0, false),
    PRISMARINE_SHARD(64, 0, false),
    BOOK(64, 0, false),
    MAP(64, 0, false),
    FILLED_MAP(64, 0, false),
    WRITABLE_BOOK(1, 0, false),
    WRITTEN_BOOK(16, 0, false),
    WOODEN_SWORD(1, 59, false),
    STONE_SWORD(1, 131, false),
    IRON_SWORD(1, 250, false),
    GOLDEN_SWORD(1, 32, false),
    DIAMOND_SWORD(1, 1561, false),
    NETHERITE_SWORD(1, 2031, false),
    WOODEN_AXE(1, 59, false),
    STONE_AXE(1, 131, false),
    IRON_AXE(1, 250, false),
    GOLDEN_AXE(1, 32, false),
    DIAMOND_AXE(1, 1561, false),
    NETHERITE_AXE(1, 2031, false),
    WOODEN_PICKAXE(1, 59, false),
    STONE_PICKAXE(1, 131, false),
    IRON_PICKAXE(1, 250, false),
    GOLDEN_PICKAXE(1, 32, false),
    DIAMOND_PICKAXE(1, 1561, false),
    NETHERITE_PICKAXE(1, 2031, false),
    WOODEN_SHOVEL(1, 59, false),
    STONE_SHOVEL(1, 131, false),
    IRON_SHOVEL(1, 250, false),
    GOLDEN_SHOVEL(1, 32, false),
    DIAMOND_SHOVEL(1, 1561, false),
    NETHERITE_SHOVEL(1, 2031, false),
    WOODEN_HOE(1, 59, false),
    STONE_HOE(1, 131, false),
    IRON_HOE(1, 250, false),
    GOLDEN_HOE(1, 32, false),
    DIAMOND_HOE(1, 1561, false),
    NETHERITE_HOE(1, 2031, false),
    BOW(1, 384, false),
    CROSSBOW(1, 465, false),
    TRIDENT(1, 250, false),
    MACE(1, 500, false),
    SHEARS(1, 238, false),
    FISHING_ROD(1, 64, false),
    LEATHER_HELMET(1, 55, false),
    LEATHER_CHESTPLATE(1, 80, false),
    LEATHER_LEGGINGS(1, 75, false),
    LEATHER_BOOTS(1, 65, false),
    CHAINMAIL_HELMET(1, 165, false),
    CHAINMAIL_CHESTPLATE(1, 240, false),
    CHAINMAIL_LEGGINGS(1, 225, false),
    CHAINMAIL_BOOTS(1, 195, false),
    IRON_HELMET(1, 165, false),
    IRON_CHESTPLATE(1, 240, false),
    IRON_LEGGINGS(1, 225, false),
    IRON_BOOTS(1, 195, false),
    GOLDEN_HELMET(1, 77, false),
    GOLDEN_CHESTPLATE(1, 112, false),
    GOLDEN_LEGGINGS(1, 105, false),
    GOLDEN_BOOTS(1, 91, false),
    DIAMOND_HELMET(1, 363, false),
    DIAMOND_CHESTPLATE(1, 528, false),
    DIAMOND_LEGGINGS(1, 495, false),
    DIAMOND_BOOTS(1, 429, false),
    NETHERITE_HELMET(1, 407, false),
    NETHERITE_CHESTPLATE(1, 592, false),
    NETHERITE_LEGGINGS(1, 555, false),
    NETHERITE_BOOTS(1, 481, false),
    TURTLE_HELMET(1, 275, false),
    ELYTRA(1, 432, false),
    SHIELD(1, 336, false),
    APPLE(64, 0, true),
    BAKED_POTATO(64, 0, true),
    BREAD(64, 0, true),
    CARROT(64, 0, true),
    COOKED_BEEF(64, 0, true),
    COOKED_CHICKEN(64, 0, true),
    COOKED_COD(64, 0, true),
    COOKED_MUTTON(64, 0, true),
    COOKED_PORKCHOP(64, 0, true),
    COOKED_RABBIT(64, 0, true),
    COOKED_SALMON(64, 0, true),
    COOKIE(64, 0, true),
    DRIED_KELP(64, 0, true),
    GOLDEN_APPLE(64, 0, true),
    GOLDEN_CARROT(64, 0, true),
    MELON_SLICE(64, 0, true),
    PUMPKIN_PIE(64, 0, true),
    SWEET_BERRIES(64, 0, true),
    HONEY_BOTTLE(16, 0, true),
    MUSHROOM_STEW(1, 0, true),
    RABBIT_STEW(1, 0, true);

    private final int maxStackSize;
    private final short maxDurability;
    private final boolean edible;

    Material(int maxStackSize, int maxDurability, boolean edible) {
        this.maxStackSize = maxStackSize;
        this.maxDurability = (short) maxDurability;
        this.edible = edible;
    }

    /** Accepts "IRON_SWORD", "iron_sword", "minecraft:iron_sword" or "iron sword"; null when unknown. */
    public static Material matchMaterial(String name) {
        if (name == null) {
            return null;
        }
        String text = name.trim();
        if (text.startsWith(NamespacedKey.MINECRAFT + ":")) {
            text = text.substring(NamespacedKey.MINECRAFT.length() + 1);
        }
        text = text.toUpperCase(Locale.ROOT).replaceAll("\\s+", "_");
        try {
            return valueOf(text);
        } catch (IllegalArgumentException unknown) {
            return null;
        }
    }

    public int getMaxStackSize() {
        return maxStackSize;
    }

    public short getMaxDurability() {
        return maxDurability;
    }

    public boolean isAir() {
        return this == AIR;
    }

    public boolean isItem() {
        return this != AIR;
    }

    public boolean isEdible() {
        return edible;
    }

    @Override
    public NamespacedKey getKey() {
        return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT));
    }
}
