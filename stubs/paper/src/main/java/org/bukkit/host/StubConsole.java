// Stand-in for the server (org.bukkit.host): the server console as a command sender (op, every permission).
package org.bukkit.host;

import org.bukkit.command.ConsoleCommandSender;

public final class StubConsole extends StubSender implements ConsoleCommandSender {
    StubConsole(InMemoryServer server) {
        super(server, "CONSOLE", true);
    }

    @Override
    public boolean hasPermission(String permission) {
        return true;
    }
}
