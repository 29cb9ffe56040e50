// Stand-in for the Paper API: org.bukkit.configuration.ConfigurationSection.
package org.bukkit.configuration;

import java.util.List;
import java.util.Map;
import java.util.Set;

/** A tree of values reached by dotted paths such as "minting.backend". */
public interface ConfigurationSection {
    /** The keys of this section; with deep, also the dotted paths of everything below. */
    Set<String> getKeys(boolean deep);

    boolean contains(String path);

    boolean isSet(String path);

    Object get(String path);

    Object get(String path, Object def);

    /** Sets a value, creating the sections on the way; null removes it, a Map becomes a section. */
    void set(String path, Object value);

    ConfigurationSection createSection(String path);

    ConfigurationSection createSection(String path, Map<?, ?> values);

    boolean isString(String path);

    String getString(String path);

    String getString(String path, String def);

    int getInt(String path);

    int getInt(String path, int def);

    boolean getBoolean(String path);

    boolean getBoolean(String path, boolean def);

    double getDouble(String path);

    double getDouble(String path, double def);

    /** The list's strings and simple values as text; empty when there is no list. */
    List<String> getStringList(String path);

    /** The list's map entries; empty when there is no list. */
    List<Map<?, ?>> getMapList(String path);

    ConfigurationSection getConfigurationSection(String path);
}
