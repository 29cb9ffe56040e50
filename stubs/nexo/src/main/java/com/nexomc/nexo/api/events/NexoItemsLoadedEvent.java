// Stand-in for Nexo's com.nexomc.nexo.api.events.NexoItemsLoadedEvent: fired once all item files are loaded.
package com.nexomc.nexo.api.events;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public final class NexoItemsLoadedEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
