// Stand-in for the Paper API: org.bukkit.Material (only the item materials this server needs).
package org.bukkit;

import java.util.Locale;

/** Item types with their vanilla stack size and durability. */
public enum Material implements Keyed {
    AIR(0, 0),
    PAPER(64, 0),
    STICK(64, 0),
    BONE(64, 0),
    BLAZE_ROD(64, 0),
    IRON_INGOT(64, 0),
    GOLD_INGOT(64, 0),
    DIAMOND(64, 0),
    EMERALD(64, 0),
    AMETHYST_SHARD(64, 0),
    PRISMARINE_SHARD(64, 0),
    BOOK(64, 0),
    MAP(64, 0),
    FILLED_MAP(64, 0),
    WRITABLE_BOOK(1, 0),
    WRITTEN_BOOK(16, 0),
    WOODEN_SWORD(1, 59),
    STONE_SWORD(1, 131),
    IRON_SWORD(1, 250),
    GOLDEN_SWORD(1, 32),
    DIAMOND_SWORD(1, 1561),
    NETHERITE_SWORD(1, 2031),
    WOODEN_AXE(1, 59),
    STONE_AXE(1, 131),
    IRON_AXE(1, 250),
    GOLDEN_AXE(1, 32),
    DIAMOND_AXE(1, 1561),
    NETHERITE_AXE(1, 2031),
    WOODEN_PICKAXE(1, 59),
    STONE_PICKAXE(1, 131),
    IRON_PICKAXE(1, 250),
    GOLDEN_PICKAXE(1, 32),
    DIAMOND_PICKAXE(1, 1561),
    NETHERITE_PICKAXE(1, 2031),
    WOODEN_SHOVEL(1, 59),
    STONE_SHOVEL(1, 131),
    IRON_SHOVEL(1, 250),
    GOLDEN_SHOVEL(1, 32),
    DIAMOND_SHOVEL(1, 1561),
    NETHERITE_SHOVEL(1, 2031),
    WOODEN_HOE(1, 59),
    STONE_HOE(1, 131),
    IRON_HOE(1, 250),
    GOLDEN_HOE(1, 32),
    DIAMOND_HOE(1, 1561),
    NETHERITE_HOE(1, 2031),
    BOW(1, 384),
    CROSSBOW(1, 465),
    TRIDENT(1, 250),
    MACE(1, 500),
    SHEARS(1, 238),
    FISHING_ROD(1, 64),
    LEATHER_HELMET(1, 55),
    LEATHER_CHESTPLATE(1, 80),
    LEATHER_LEGGINGS(1, 75),
    LEATHER_BOOTS(1, 65),
    CHAINMAIL_HELMET(1, 165),
    CHAINMAIL_CHESTPLATE(1, 240),
    CHAINMAIL_LEGGINGS(1, 225),
    CHAINMAIL_BOOTS(1, 195),
    IRON_HELMET(1, 165),
    IRON_CHESTPLATE(1, 240),
    IRON_LEGGINGS(1, 225),
    IRON_BOOTS(1, 195),
    GOLDEN_HELMET(1, 77),
    GOLDEN_CHESTPLATE(1, 112),
    GOLDEN_LEGGINGS(1, 105),
    GOLDEN_BOOTS(1, 91),
    DIAMOND_HELMET(1, 363),
    DIAMOND_CHESTPLATE(1, 528),
    DIAMOND_LEGGINGS(1, 495),
    DIAMOND_BOOTS(1, 429),
    NETHERITE_HELMET(1, 407),
    NETHERITE_CHESTPLATE(1, 592),
    NETHERITE_LEGGINGS(1, 555),
    NETHERITE_BOOTS(1, 481),
    TURTLE_HELMET(1, 275),
    ELYTRA(1, 432),
    SHIELD(1, 336),
    APPLE(64, 0),
    BAKED_POTATO(64, 0),
    BREAD(64, 0),
    CARROT(64, 0),
    COOKED_BEEF(64, 0),
    COOKED_CHICKEN(64, 0),
    COOKED_COD(64, 0),
    COOKED_MUTTON(64, 0),
    COOKED_PORKCHOP(64, 0),
    COOKED_RABBIT(64, 0),
    COOKED_SALMON(64, 0),
    COOKIE(64, 0),
    DRIED_KELP(64, 0),
    GOLDEN_APPLE(64, 0),
    GOLDEN_CARROT(64, 0),
    MELON_SLICE(64, 0),
    PUMPKIN_PIE(64, 0),
    SWEET_BERRIES(64, 0),
    HONEY_BOTTLE(16, 0),
    MUSHROOM_STEW(1, 0),
    RABBIT_STEW(1, 0);

    private final int maxStackSize;
    private final short maxDurability;
    Material(int maxStackSize, int maxDurability) {
        this.maxStackSize = maxStackSize;
        this.maxDurability = (short) maxDurability;
    }

    /** Accepts "IRON_SWORD", "iron_sword", "minecraft:iron_sword" or "iron sword"; null when unknown. */
    public static Material matchMaterial(String name) {
        // A null name gives null here, while Bukkit's matchMaterial throws
        // IllegalArgumentException for it.
        if (name == null) {
            return null;
        }
        String text = name.trim();
        if (text.startsWith(NamespacedKey.MINECRAFT + ":")) {
            text = text.substring(NamespacedKey.MINECRAFT.length() + 1);
        }
        // Unlike Bukkit, which also strips non-word characters after this step, any punctuation
        // left in the text stays and makes valueOf fail, so the result is null.
        text = text.toUpperCase(Locale.ROOT).replaceAll("\\s+", "_");
        try {
            // valueOf can only find the constants listed above, so a real item type missing from
            // this stub also gives null.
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

    @Override
    public NamespacedKey getKey() {
        return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT));
    }
}
