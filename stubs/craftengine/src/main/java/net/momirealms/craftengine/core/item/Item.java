// Stand-in for CraftEngine's net.momirealms.craftengine.core.item.Item: a built item wrapping the platform's own item.
package net.momirealms.craftengine.core.item;

public final class Item<I> {
    private final I platformItem;

    public Item(I platformItem) {
        this.platformItem = platformItem;
    }

    public I platformItem() {
        return platformItem;
    }
}
