// Stand-in for the Paper API: org.bukkit.event.Event.
package org.bukkit.event;

import org.bukkit.Bukkit;

public abstract class Event {
    private final boolean async;

    public Event() {
        this(false);
    }

    /** An asynchronous event is fired off the server thread; a synchronous one only on it. */
    public Event(boolean isAsync) {
        this.async = isAsync;
    }

    public String getEventName() {
        return getClass().getSimpleName();
    }

    /** Each event class holds its own static HandlerList and returns it here and from getHandlerList(). */
    public abstract HandlerList getHandlers();

    public final boolean isAsynchronous() {
        return async;
    }

    /** Fires this event; false when a cancellable event ended cancelled. */
    public boolean callEvent() {
        Bukkit.getPluginManager().callEvent(this);
        return !(this instanceof Cancellable cancellable) || !cancellable.isCancelled();
    }
}
