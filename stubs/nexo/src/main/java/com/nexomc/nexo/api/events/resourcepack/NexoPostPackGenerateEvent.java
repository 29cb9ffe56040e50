// Stand-in for Nexo's com.nexomc.nexo.api.events.resourcepack.NexoPostPackGenerateEvent: fired after the pack is generated.
package com.nexomc.nexo.api.events.resourcepack;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public final class NexoPostPackGenerateEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
