// Stand-in for CraftEngine's net.momirealms.craftengine.bukkit.api.event.CraftEngineReloadEvent: fired once the configuration, items included, has been reloaded.
package net.momirealms.craftengine.bukkit.api.event;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public final class CraftEngineReloadEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
