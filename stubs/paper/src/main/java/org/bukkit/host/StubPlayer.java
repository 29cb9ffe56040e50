// Stand-in for the server (org.bukkit.host): a player without a client, recording what it is sent and shown.
package org.bukkit.host;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.kyori.adventure.dialog.DialogLike;

import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public final class StubPlayer extends StubSender implements Player {
    private final UUID id;
    private final StubInventory inventory = new StubInventory();
    private final Map<String, Boolean> permissions = new ConcurrentHashMap<>();
    private final List<ItemStack> books = new CopyOnWriteArrayList<>();
    private final List<DialogLike> dialogs = new CopyOnWriteArrayList<>();
    private volatile boolean online;
    private volatile boolean sneaking;

    StubPlayer(InMemoryServer server, String name) {
        super(server, name, false);
        // The same name always gets the same id, as an offline-mode server derives it.
        this.id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    @Override public UUID getUniqueId() { return id; }
    @Override public StubInventory getInventory() { return inventory; }
    @Override public World getWorld() { return server.world(); }
    @Override public boolean isOnline() { return online; }
    @Override public boolean isSneaking() { return sneaking; }
    @Override public void setSneaking(boolean value) { sneaking = value; }

    void setOnline(boolean value) {
        online = value;
    }

    @Override
    boolean receiving() {
        return online;
    }

    /** Explicit grant or denial first, then op (who has all), then the permission's plugin.yml default. */
    @Override
    public boolean hasPermission(String permission) {
        Boolean explicit = permissions.get(permission);
        if (explicit != null) return explicit;
        if (isOp()) return true;
        return switch (server.permissionDefault(permission)) {
            case "true" -> true;
            case "not op", "!op", "notop" -> true;
            default -> false;
        };
    }

    /** Grants or denies one permission to this player, over op and defaults. */
    public void setPermission(String permission, boolean value) {
        permissions.put(permission, value);
    }

    @Override
    public void openBook(ItemStack book) {
        if (!online) return;
        books.add(book.clone());
        server.shown(this, book);
    }

    @Override
    public void showDialog(DialogLike dialog) {
        if (!online) return;
        dialogs.add(dialog);
        server.shown(this, dialog);
    }

    public List<ItemStack> books() { return List.copyOf(books); }
    public List<DialogLike> dialogs() { return List.copyOf(dialogs); }
    /** The last book opened for this player, or null. */
    public ItemStack lastBook() { return books.isEmpty() ? null : books.getLast(); }
    /** The last dialog shown to this player, or null. */
    public DialogLike lastDialog() { return dialogs.isEmpty() ? null : dialogs.getLast(); }
}
