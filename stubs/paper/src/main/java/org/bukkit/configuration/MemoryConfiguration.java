// Stand-in for the Paper API: org.bukkit.configuration.MemoryConfiguration.
package org.bukkit.configuration;

/** A root section kept in memory. */
public class MemoryConfiguration extends MemorySection {
    public MemoryConfiguration() {
        super();
    }
}
