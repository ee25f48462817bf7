// Stand-in (stubs/) for Bukkit's configuration sections: nested, ordered key/value maps addressed by
// dotted paths, with defaults that addDefault sets.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Defaults are kept per section, keyed by the full path given to addDefault, and only that
 * section's own lookups see them.
 */
public class ConfigurationSection {
    protected final Map<String, Object> map = new LinkedHashMap<>();
    protected final Map<String, Object> defaults = new LinkedHashMap<>();

    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        for (Map.Entry<String, Object> e : map.entrySet()) {
            keys.add(e.getKey());
            if (deep && e.getValue() instanceof ConfigurationSection)
                for (String k : ((ConfigurationSection) e.getValue()).getKeys(true)) keys.add(e.getKey() + "." + k);
        }
        return keys;
    }

    public Object get(String path) { return get(path, defaults.get(path)); }

    /**
     * An empty path looks up a key named "" here; Bukkit's MemorySection returns the section
     * itself.
     */
    public Object get(String path, Object def) {
        int dot = path.indexOf('.');
        if (dot < 0) return map.getOrDefault(path, def);
        Object child = map.get(path.substring(0, dot));
        return child instanceof ConfigurationSection ? ((ConfigurationSection) child).get(path.substring(dot + 1), def) : def;
    }

    /**
     * Defaults are ignored here, whereas Bukkit's contains(path) also counts a path that has only
     * a default value.
     */
    public boolean contains(String path) { return get(path, null) != null; }
    public boolean isSet(String path) { return contains(path); }

    /** Null removes the key; a section or map is stored as a section of its own. */
    public void set(String path, Object value) {
        int dot = path.indexOf('.');
        if (dot >= 0) {
            String head = path.substring(0, dot);
            Object child = map.get(head);
            if (!(child instanceof ConfigurationSection)) {
                if (value == null) return;
                child = new ConfigurationSection();
                map.put(head, child);
            }
            ((ConfigurationSection) child).set(path.substring(dot + 1), value);
        } else if (value == null) {
            map.remove(path);
        } else if (value instanceof ConfigurationSection) {
            map.put(path, section(((ConfigurationSection) value).toMap()));
        } else if (value instanceof Map) {
            map.put(path, section((Map<?, ?>) value));
        } else {
            map.put(path, value);
        }
    }

    public void addDefault(String path, Object value) { defaults.put(path, value); }

    public String getString(String path) { return getString(path, (String) defaults.get(path)); }

    public String getString(String path, String def) {
        Object v = get(path, def);
        return v != null ? v.toString() : def;
    }

    public int getInt(String path, int def) {
        Object v = get(path, def);
        return v instanceof Number ? ((Number) v).intValue() : def;
    }

    public long getLong(String path, long def) {
        Object v = get(path, def);
        return v instanceof Number ? ((Number) v).longValue() : def;
    }

    public boolean getBoolean(String path, boolean def) {
        Object v = get(path, def);
        return v instanceof Boolean ? (Boolean) v : def;
    }

    public List<String> getStringList(String path) {
        List<String> r = new ArrayList<>();
        Object v = get(path);
        if (v instanceof List) for (Object o : (List<?>) v) if (o != null && !(o instanceof Map)) r.add(o.toString());
        return r;
    }

    public ConfigurationSection getConfigurationSection(String path) {
        Object v = get(path);
        return v instanceof ConfigurationSection ? (ConfigurationSection) v : null;
    }

    protected static ConfigurationSection section(Map<?, ?> values) {
        ConfigurationSection s = new ConfigurationSection();
        for (Map.Entry<?, ?> e : values.entrySet()) s.set(String.valueOf(e.getKey()), e.getValue());
        return s;
    }

    /** The values as plain nested maps, in key order. */
    public Map<String, Object> toMap() {
        Map<String, Object> r = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : map.entrySet())
            r.put(e.getKey(), e.getValue() instanceof ConfigurationSection ? ((ConfigurationSection) e.getValue()).toMap() : e.getValue());
        return r;
    }
}
