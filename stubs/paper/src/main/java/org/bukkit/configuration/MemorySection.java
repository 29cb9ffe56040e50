// Stand-in for the Paper API: org.bukkit.configuration.MemorySection.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** A section that keeps its values in memory, sub-sections as nested MemorySections. */
public class MemorySection implements ConfigurationSection {
    protected final Map<String, Object> map = new LinkedHashMap<>();
    private final String path;

    /** The root section. */
    protected MemorySection() {
        this.path = "";
    }

    protected MemorySection(MemorySection parent, String name) {
        this.path = parent.path.isEmpty() ? name : parent.path + "." + name;
    }

    @Override
    public Set<String> getKeys(boolean deep) {
        return new LinkedHashSet<>(getValues(deep).keySet());
    }

    private Map<String, Object> getValues(boolean deep) {
        Map<String, Object> values = new LinkedHashMap<>();
        map.forEach((key, value) -> {
            values.put(key, value);
            if (deep && value instanceof MemorySection section) {
                section.getValues(true).forEach((child, childValue) -> values.put(key + "." + child, childValue));
            }
        });
        return values;
    }

    @Override
    public boolean contains(String path) {
        return get(path) != null;
    }

    @Override
    public boolean isSet(String path) {
        return get(path) != null;
    }

    @Override
    public Object get(String path) {
        return get(path, null);
    }

    @Override
    public Object get(String path, Object def) {
        if (path.isEmpty()) {
            return this;
        }
        // Paths always split on '.' here; Bukkit takes the separator from the root configuration's
        // options.
        int dot = path.indexOf('.');
        if (dot < 0) {
            Object value = map.get(path);
            return value == null ? def : value;
        }
        return map.get(path.substring(0, dot)) instanceof MemorySection section
                ? section.get(path.substring(dot + 1), def)
                : def;
    }

    /** The section that holds the last part of the path, created on the way when asked. */
    private MemorySection holder(String path, boolean create) {
        MemorySection section = this;
        int start = 0;
        int dot;
        while ((dot = path.indexOf('.', start)) >= 0) {
            String key = path.substring(start, dot);
            MemorySection next;
            if (section.map.get(key) instanceof MemorySection child) {
                next = child;
            } else if (create) {
                next = new MemorySection(section, key);
                section.map.put(key, next);
            } else {
                return null;
            }
            section = next;
            start = dot + 1;
        }
        return section;
    }

    private static String leaf(String path) {
        return path.substring(path.lastIndexOf('.') + 1);
    }

    @Override
    public void set(String path, Object value) {
        if (value instanceof Map<?, ?> values) {
            createSection(path, values);
            return;
        }
        MemorySection section = holder(path, value != null);
        if (section == null) {
            return;
        }
        if (value == null) {
            section.map.remove(leaf(path));
        } else {
            section.map.put(leaf(path), value);
        }
    }

    @Override
    public ConfigurationSection createSection(String path) {
        MemorySection holder = holder(path, true);
        MemorySection section = new MemorySection(holder, leaf(path));
        holder.map.put(leaf(path), section);
        return section;
    }

    @Override
    public ConfigurationSection createSection(String path, Map<?, ?> values) {
        MemorySection section = (MemorySection) createSection(path);
        section.putAll(values);
        return section;
    }

    /** Copies the entries under their own keys (dots in a key do not nest), maps as sections. */
    protected void putAll(Map<?, ?> values) {
        // Unlike Bukkit, which sets each entry by its path, a key containing a dot stays one key
        // here instead of nesting sections.
        values.forEach((key, value) -> {
            String name = String.valueOf(key);
            if (value instanceof Map<?, ?> nested) {
                MemorySection section = new MemorySection(this, name);
                section.putAll(nested);
                map.put(name, section);
            } else if (value != null) {
                map.put(name, value);
            }
        });
    }

    /** The values as plain nested maps, sections turned back into maps. */
    protected Map<String, Object> toPlainMap() {
        Map<String, Object> plain = new LinkedHashMap<>();
        map.forEach((key, value) -> plain.put(key, value instanceof MemorySection section ? section.toPlainMap() : value));
        return plain;
    }

    @Override
    public boolean isString(String path) {
        return get(path) instanceof String;
    }

    @Override
    public String getString(String path) {
        return getString(path, null);
    }

    @Override
    public String getString(String path, String def) {
        Object value = get(path);
        return value == null || value instanceof ConfigurationSection ? def : value.toString();
    }

    @Override
    public int getInt(String path) {
        return getInt(path, 0);
    }

    @Override
    public int getInt(String path, int def) {
        Number number = number(path);
        return number == null ? def : number.intValue();
    }

    @Override
    public boolean getBoolean(String path) {
        return getBoolean(path, false);
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean value ? value : def;
    }

    @Override
    public double getDouble(String path) {
        return getDouble(path, 0);
    }

    @Override
    public double getDouble(String path, double def) {
        Number number = number(path);
        return number == null ? def : number.doubleValue();
    }

    /** A number, or text that reads as one; null otherwise. */
    private Number number(String path) {
        Object value = get(path);
        if (value instanceof Number number) {
            return number;
        }
        // Unlike Bukkit, where getInt and getDouble return the default for any String, text such
        // as " 12 " reads as 12 here.
        if (value instanceof String text) {
            try {
                return Double.valueOf(text.trim());
            } catch (NumberFormatException notNumber) {
                return null;
            }
        }
        return null;
    }

    private List<?> getList(String path) {
        return get(path) instanceof List<?> list ? list : List.of();
    }

    @Override
    public List<String> getStringList(String path) {
        List<String> strings = new ArrayList<>();
        for (Object value : getList(path)) {
            if (value instanceof String || value instanceof Number || value instanceof Boolean
                    || value instanceof Character) {
                strings.add(String.valueOf(value));
            }
        }
        return strings;
    }

    @Override
    public List<Map<?, ?>> getMapList(String path) {
        List<Map<?, ?>> maps = new ArrayList<>();
        for (Object value : getList(path)) {
            if (value instanceof Map<?, ?> entry) {
                maps.add(entry);
            }
        }
        return maps;
    }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection section ? section : null;
    }

    @Override
    public String toString() {
        // Bukkit's form names the root's class instead of listing the values.
        return getClass().getSimpleName() + "[path='" + path + "']" + toPlainMap();
    }
}
