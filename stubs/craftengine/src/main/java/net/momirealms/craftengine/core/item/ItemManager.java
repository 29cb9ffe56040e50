// Stand-in for CraftEngine's net.momirealms.craftengine.core.item.ItemManager: the loaded custom items by key.
package net.momirealms.craftengine.core.item;

import java.util.Map;
import java.util.Optional;

import net.momirealms.craftengine.core.util.Key;

public final class ItemManager<I> {
    private volatile Map<Key, BuildableItem<I>> items = Map.of();

    public Optional<BuildableItem<I>> getBuildableItem(Key id) {
        return Optional.ofNullable(id == null ? null : items.get(id));
    }

    /** Replaces every loaded item at once. */
    public void replace(Map<Key, BuildableItem<I>> loaded) {
        items = Map.copyOf(loaded);
    }
}
