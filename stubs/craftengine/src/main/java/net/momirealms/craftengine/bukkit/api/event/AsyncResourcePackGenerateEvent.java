// Stand-in for CraftEngine's net.momirealms.craftengine.bukkit.api.event.AsyncResourcePackGenerateEvent: fired once the resource pack has been generated.
package net.momirealms.craftengine.bukkit.api.event;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public final class AsyncResourcePackGenerateEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
