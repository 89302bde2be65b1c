/* Stand-in for Bukkit's YamlConfiguration: YAML read with SnakeYAML. */
package org.bukkit.configuration.file;

import java.io.*;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.util.*;
import java.util.stream.Collectors;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.bukkit.Bukkit;
import org.bukkit.configuration.InvalidConfigurationException;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.YAMLException;

public class YamlConfiguration extends FileConfiguration {
    @Override
    @SuppressWarnings("unchecked")
    public void loadFromString(String contents) throws InvalidConfigurationException {
        Object root;
        try {
            root = new Yaml().load(contents);
        } catch (YAMLException e) { throw new InvalidConfigurationException(e); }
        if (root != null && !(root instanceof Map)) {
            throw new InvalidConfigurationException("Top level is not a Map.");
        }
        map.clear();
        if (root != null) {
            // Nested sections stay plain maps here, where Bukkit builds ConfigurationSection
            // objects.
            map.putAll((Map<String, Object>) normalize(root));
        }
    }

    /** Map keys become strings (YAML allows numbers and booleans as keys). */
    private static Object normalize(Object o) {
        if (o instanceof Map<?, ?> m) {
            Map<String, Object> out = new LinkedHashMap<>();
            m.forEach((k, v) -> out.put(String.valueOf(k), normalize(v)));
            return out;
        }
        return o instanceof List<?> l ? l.stream().map(YamlConfiguration::normalize).toList() : o;
    }

    /** Errors are logged and give an empty (or partial) configuration, as in Bukkit. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.loadFromString(Files.readString(file.toPath()));
        } catch (NoSuchFileException ignored) {
            // absent file: empty configuration
        } catch (Exception e) { log("Cannot load " + file + ": " + e.getMessage()); }
        return config;
    }

    /**
     * Only the message is logged, where Bukkit passes the exception to the logger so that its
     * stack trace shows too.
     */
    private static void log(String message) {
        (Bukkit.getServer() != null ? Bukkit.getLogger() : Logger.getGlobal()).log(Level.SEVERE, message);
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.loadFromString(new BufferedReader(reader).lines().collect(Collectors.joining("\n")));
        } catch (Exception e) { log("Cannot load configuration from stream: " + e.getMessage()); }
        return config;
    }
}
