/* Stand-in for Bukkit's FileConfiguration: values by dotted path, over optional defaults. */
package org.bukkit.configuration.file;

import java.util.*;
import org.bukkit.configuration.Configuration;
import org.bukkit.configuration.InvalidConfigurationException;

public abstract class FileConfiguration implements Configuration {
    protected final Map<String, Object> map = new LinkedHashMap<>();
    private Configuration defaults;
    public void setDefaults(Configuration defaults) { this.defaults = defaults; }

    /** As in Bukkit: falls back to the defaults when this configuration has no value. */
    @Override
    public Object get(String path) {
        Object value = get(path, null);
        return value != null || defaults == null ? value : defaults.get(path);
    }

    /** As in Bukkit: an explicit def wins over the defaults when this configuration has no value. */
    public Object get(String path, Object def) {
        Object current = map;
        for (String part : path.split("\\.", -1)) {
            if (!(current instanceof Map<?, ?> section) || (current = section.get(part)) == null) {
                return def;
            }
        }
        return current;
    }

    public String getString(String path, String def) {
        Object value = get(path, def);
        return value != null ? value.toString() : def;
    }

    public int getInt(String path, int def) { return get(path, def) instanceof Number n ? n.intValue() : def; }
    public boolean getBoolean(String path, boolean def) { return get(path, def) instanceof Boolean b ? b : def; }

    /** Strings (and numbers/booleans as text) of the list at path; empty when absent. */
    public List<String> getStringList(String path) {
        List<String> result = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            for (Object o : list) {
                if (o instanceof String || o instanceof Number || o instanceof Boolean || o instanceof Character) {
                    result.add(String.valueOf(o));
                }
            }
        }
        return result;
    }

    public abstract void loadFromString(String contents) throws InvalidConfigurationException;
}
