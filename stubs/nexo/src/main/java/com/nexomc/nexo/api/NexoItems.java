// Stand-in for Nexo's com.nexomc.nexo.api.NexoItems: the registry of loaded items by id.
package com.nexomc.nexo.api;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;
import java.util.stream.Stream;

import com.nexomc.nexo.items.ItemBuilder;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

public final class NexoItems {
    private static volatile Map<String, ItemBuilder> items = Map.of();

    private NexoItems() {
    }

    /** The item's builder, or null when no loaded file defines the id. */
    public static ItemBuilder itemFromId(String id) {
        return id == null ? null : items.get(id);
    }

    public static boolean exists(String id) {
        return id != null && items.containsKey(id);
    }

    public static Map<String, ItemBuilder> entries() {
        return items;
    }

    /**
     * Reads every .yml file under the folder, each top-level section being one item, and replaces
     * the registry. A file or item that cannot be read is logged and skipped.
     */
    public static int load(Path folder, Logger logger) {
        Map<String, ItemBuilder> loaded = new LinkedHashMap<>();
        List<Path> files;
        try (Stream<Path> walk = Files.isDirectory(folder) ? Files.walk(folder) : Stream.empty()) {
            files = walk.filter(file -> file.toString().endsWith(".yml")).sorted().toList();
        } catch (IOException error) {
            logger.warning("Could not list " + folder + ": " + error.getMessage());
            files = List.of();
        }
        for (Path file : files) {
            YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file.toFile());
            for (String id : yaml.getKeys(false)) {
                ConfigurationSection section = yaml.getConfigurationSection(id);
                if (section == null) continue;
                try {
                    if (loaded.putIfAbsent(id, new ItemBuilder(section)) != null) {
                        logger.warning("Item " + id + " in " + file.getFileName() + " is already defined");
                    }
                } catch (RuntimeException error) {
                    logger.warning("Skipping item " + id + " in " + file.getFileName() + ": " + error.getMessage());
                }
            }
        }
        items = Collections.unmodifiableMap(loaded);
        return loaded.size();
    }
}
