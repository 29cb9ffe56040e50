// Stand-in for the server (org.bukkit.host): a command sender that records every message it receives.
package org.bukkit.host;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.kyori.adventure.audience.MessageType;
import net.kyori.adventure.identity.Identity;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.command.CommandSender;

public abstract class StubSender implements CommandSender {
    protected final InMemoryServer server;
    private final String name;
    private final List<Component> messages = new CopyOnWriteArrayList<>();
    private volatile boolean op;

    StubSender(InMemoryServer server, String name, boolean op) {
        this.server = server;
        this.name = name;
        this.op = op;
    }

    @Override public String getName() { return name; }
    @Override public boolean isOp() { return op; }
    @Override public void setOp(boolean value) { op = value; }

    /** Every chat message sent here ends in this method (adventure's other sendMessage forms lead to it). */
    @Override
    @SuppressWarnings("deprecation")
    public void sendMessage(Identity source, Component message, MessageType type) {
        if (!receiving()) return;
        messages.add(message);
        server.print("[" + name + "] " + plain(message));
    }

    /** Whether messages reach this sender now (a player only while online). */
    boolean receiving() {
        return true;
    }

    /** Every message received so far, oldest first. */
    public List<Component> messages() {
        return List.copyOf(messages);
    }

    /** The received messages as plain text. */
    public List<String> plainMessages() {
        return messages.stream().map(StubSender::plain).toList();
    }

    static String plain(Component component) {
        return PlainTextComponentSerializer.plainText().serialize(component);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "(" + name + ")";
    }
}
