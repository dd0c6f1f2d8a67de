// Stands in for Bukkit's FileConfiguration.
package org.bukkit.configuration.file;

import java.util.Map;

public abstract class FileConfiguration {
    /**
     * Holds only the file's values, and unlike Bukkit, no defaults section backs missing paths.
     */
    protected Map<?, ?> data = Map.of();
    public Object get(String path) { return get(path, null); }
    public Object get(String path, Object def) {
        Object o = data;
        for (String key : path.split("\\.")) { if (!(o instanceof Map<?, ?> m) || !m.containsKey(key)) return def; o = m.get(key); }
        return o;
    }
    public boolean contains(String path) { return get(path, this) != this; }
    public String getString(String path, String def) { return get(path) instanceof String s ? s : def; }
    public boolean getBoolean(String path) { return getBoolean(path, false); }
    public boolean getBoolean(String path, boolean def) { return get(path) instanceof Boolean b ? b : def; }
    public int getInt(String path, int def) { return get(path) instanceof Number n ? n.intValue() : def; }
    public long getLong(String path, long def) { return get(path) instanceof Number n ? n.longValue() : def; }
}
