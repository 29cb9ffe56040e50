// Stand-in for the Paper API: org.bukkit.event.player.PlayerEditBookEvent.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.meta.BookMeta;

public class PlayerEditBookEvent extends PlayerEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private final int slot;
    private final BookMeta previousBookMeta;
    private BookMeta newBookMeta;
    private final boolean signing;
    private boolean cancelled;

    public PlayerEditBookEvent(Player who, int slot, BookMeta previousBookMeta, BookMeta newBookMeta, boolean isSigning) {
        super(who);
        this.slot = slot;
        this.previousBookMeta = previousBookMeta;
        this.newBookMeta = newBookMeta;
        this.signing = isSigning;
    }

    /** The inventory slot of the edited book. */
    public int getSlot() { return slot; }
    /**
     * Returns the stored meta itself, where Bukkit returns a clone, so a listener's changes here
     * reach the event's own meta.
     */
    public BookMeta getPreviousBookMeta() { return previousBookMeta; }
    public BookMeta getNewBookMeta() { return newBookMeta; }
    /**
     * Stores the argument as given, where Bukkit rejects null and stores a clone.
     */
    public void setNewBookMeta(BookMeta meta) { newBookMeta = meta; }
    public boolean isSigning() { return signing; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
