// Stand-in for CraftEngine's net.momirealms.craftengine.core.item.BuildableItem: a custom item that builds fresh copies of itself.
package net.momirealms.craftengine.core.item;

import java.util.function.Function;

import net.momirealms.craftengine.core.util.Key;

public final class BuildableItem<I> {
    private final Key id;
    private final Function<ItemBuildContext, I> factory;

    public BuildableItem(Key id, Function<ItemBuildContext, I> factory) {
        this.id = id;
        this.factory = factory;
    }

    public Key id() {
        return id;
    }

    public Item<I> buildItem(ItemBuildContext context) {
        return new Item<>(factory.apply(context));
    }
}
