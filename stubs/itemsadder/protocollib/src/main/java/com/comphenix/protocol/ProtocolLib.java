// Stand-in for the ProtocolLib server plug-in: present and enabled is all that ItemsAdder and Conjure ask of it.
package com.comphenix.protocol;

import org.bukkit.plugin.java.JavaPlugin;

public final class ProtocolLib extends JavaPlugin {
}
