// Stand-in for CraftEngine's net.momirealms.craftengine.core.item.ItemBuildContext: who an item is built for (no one, here).
package net.momirealms.craftengine.core.item;

public final class ItemBuildContext {
    private static final ItemBuildContext EMPTY = new ItemBuildContext();

    private ItemBuildContext() {
    }

    public static ItemBuildContext empty() {
        return EMPTY;
    }
}
