// Stand-in for CraftEngine's net.momirealms.craftengine.core.plugin.CraftEngine: the running engine and its managers.
package net.momirealms.craftengine.core.plugin;

import net.momirealms.craftengine.core.item.ItemManager;

public final class CraftEngine {
    private static volatile CraftEngine instance;

    private final ItemManager<?> itemManager;

    private CraftEngine(ItemManager<?> itemManager) {
        this.itemManager = itemManager;
    }

    /** The running engine, or null while the platform plug-in is not enabled. */
    public static CraftEngine instance() {
        return instance;
    }

    /** Set by the platform plug-in when it enables, and cleared (null) when it disables. */
    public static void start(ItemManager<?> itemManager) {
        instance = itemManager == null ? null : new CraftEngine(itemManager);
    }

    public ItemManager<?> itemManager() {
        return itemManager;
    }
}
