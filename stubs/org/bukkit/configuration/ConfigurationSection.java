// Stand-in for the Bukkit API (no registry serves Paper): nested config values read and written by dotted paths.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ConfigurationSection {
    protected Map<String, Object> map;

    public ConfigurationSection(Map<String, Object> map) { this.map = map; }

    @SuppressWarnings("unchecked")
    private Map<String, Object> parentOf(String path, boolean create) {
        Map<String, Object> node = map;
        String[] parts = path.split("\\.");
        for (int i = 0; i < parts.length - 1; i++) {
            Object child = node.get(parts[i]);
            if (!(child instanceof Map)) {
                if (!create) return null;
                child = new LinkedHashMap<String, Object>();
                node.put(parts[i], child);
            }
            node = (Map<String, Object>) child;
        }
        return node;
    }

    private static String last(String path) { return path.substring(path.lastIndexOf('.') + 1); }

    public Object get(String path) {
        Map<String, Object> parent = parentOf(path, false);
        return parent == null ? null : parent.get(last(path));
    }

    public boolean contains(String path) { return get(path) != null; }

    public void set(String path, Object value) {
        if (value == null) {
            Map<String, Object> parent = parentOf(path, false);
            if (parent != null) parent.remove(last(path));
        } else {
            parentOf(path, true).put(last(path), value);
        }
    }

    public boolean getBoolean(String path, boolean def) { return get(path) instanceof Boolean b ? b : def; }
    public int getInt(String path) { return getInt(path, 0); }
    public int getInt(String path, int def) { return get(path) instanceof Number n ? n.intValue() : def; }
    public double getDouble(String path, double def) { return get(path) instanceof Number n ? n.doubleValue() : def; }

    public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            for (Object o : list) {
                // Any non-null element becomes text here, whereas Bukkit keeps only strings and
                // primitive wrappers.
                if (o != null) out.add(String.valueOf(o));
            }
        }
        return out;
    }

    public boolean isConfigurationSection(String path) { return get(path) instanceof Map; }

    @SuppressWarnings("unchecked")
    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof Map<?, ?> m ? new ConfigurationSection((Map<String, Object>) m) : null;
    }

    /**
     * The deep flag is ignored, so nested keys never appear as dotted paths, unlike Bukkit with
     * deep true.
     */
    public Set<String> getKeys(boolean deep) { return getValues(deep).keySet(); }

    /** The direct children; the stand-in reads no deeper. */
    public Map<String, Object> getValues(boolean deep) { return new LinkedHashMap<>(map); }
}
