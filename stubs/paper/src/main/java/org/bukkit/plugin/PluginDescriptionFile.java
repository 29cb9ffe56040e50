// Stand-in for the Paper API: org.bukkit.plugin.PluginDescriptionFile, the parsed plugin.yml.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public final class PluginDescriptionFile {
    private final String name;
    private final String version;
    private final String main;
    private final List<String> depend;
    private final List<String> softDepend;
    private final Map<String, Map<String, Object>> commands = new LinkedHashMap<>();
    private final Map<String, String> permissionDefaults = new LinkedHashMap<>();

    public PluginDescriptionFile(InputStream stream) {
        Map<?, ?> yaml = new Yaml().load(stream);
        // Only a name and a main class are required here; Bukkit also rejects a plugin.yml without
        // a version and signals every such error with InvalidDescriptionException, not
        // IllegalArgumentException.
        if (yaml == null || yaml.get("name") == null || yaml.get("main") == null) {
            throw new IllegalArgumentException("plugin.yml needs a name and a main class");
        }
        name = String.valueOf(yaml.get("name"));
        // A missing version is stored as the text "null" in this stub instead of failing.
        version = String.valueOf(yaml.get("version"));
        main = String.valueOf(yaml.get("main"));
        depend = names(yaml.get("depend"));
        softDepend = names(yaml.get("softdepend"));
        if (yaml.get("commands") instanceof Map<?, ?> declared) {
            declared.forEach((label, body) -> {
                Map<String, Object> properties = new LinkedHashMap<>();
                if (body instanceof Map<?, ?> map) map.forEach((key, value) -> properties.put(String.valueOf(key), value));
                commands.put(String.valueOf(label), properties);
            });
        }
        if (yaml.get("permissions") instanceof Map<?, ?> declared) {
            declared.forEach((permission, body) -> permissionDefaults.put(String.valueOf(permission),
                    body instanceof Map<?, ?> map && map.get("default") != null ? String.valueOf(map.get("default")) : "op"));
        }
    }

    private static List<String> names(Object value) {
        if (value instanceof List<?> list) return list.stream().map(String::valueOf).toList();
        return value == null ? List.of() : List.of(String.valueOf(value));
    }

    public String getName() { return name; }
    public String getVersion() { return version; }
    public String getMain() { return main; }
    public String getFullName() { return name + " v" + version; }
    public List<String> getDepend() { return depend; }
    public List<String> getSoftDepend() { return softDepend; }
    public Map<String, Map<String, Object>> getCommands() { return commands; }
    /** Each declared permission with its default: "true", "false", "op" or "not op". */
    public Map<String, String> getPermissionDefaults() { return permissionDefaults; }
}
