/* Stand-in for Bukkit's PluginDescriptionFile: the plugin.yml fields this project uses. */
package org.bukkit.plugin;

import java.io.Reader;
import java.util.LinkedHashMap;
import java.util.Map;
import org.yaml.snakeyaml.Yaml;

public final class PluginDescriptionFile {
    private final String name;
    private final String version;
    private final String main;
    private final Map<String, Map<String, Object>> commands = new LinkedHashMap<>();

    public PluginDescriptionFile(String pluginName, String pluginVersion, String mainClass) {
        name = pluginName;
        version = pluginVersion;
        main = mainClass;
    }

    public PluginDescriptionFile(Reader reader) throws InvalidDescriptionException {
        Map<?, ?> map;
        try {
            map = new Yaml().load(reader) instanceof Map<?, ?> m ? m : Map.of();
        } catch (RuntimeException e) { throw new InvalidDescriptionException("Invalid plugin.yml: " + e.getMessage()); }
        name = required(map, "name");
        version = required(map, "version");
        main = required(map, "main");
        if (map.get("commands") instanceof Map<?, ?> cmds) {
            cmds.forEach((k, v) -> {
                Map<String, Object> props = new LinkedHashMap<>();
                if (v instanceof Map<?, ?> m) {
                    m.forEach((pk, pv) -> props.put(String.valueOf(pk), pv));
                }
                commands.put(String.valueOf(k), props);
            });
        }
    }

    /**
     * Accepts any non-null value as text; Bukkit also rejects names with invalid characters and a
     * main class under org.bukkit.
     */
    private static String required(Map<?, ?> map, String key) throws InvalidDescriptionException {
        Object value = map.get(key);
        if (value == null) {
            throw new InvalidDescriptionException(key + " is not defined");
        }
        return value.toString();
    }

    public String getName() { return name; }
    public String getVersion() { return version; }
    public String getMain() { return main; }
    public Map<String, Map<String, Object>> getCommands() { return commands; }

    /** "name vversion". */
    public String getFullName() { return name + " v" + version; }
}
