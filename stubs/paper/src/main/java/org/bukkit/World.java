// Stand-in for the Paper API: org.bukkit.World (only its name; there is no game world).
package org.bukkit;

public interface World {
    String getName();
}
