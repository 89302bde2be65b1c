/* Stand-in for Bukkit's PluginCommandYamlParser: the commands of a plugin.yml, with usage and aliases. */
package org.bukkit.command;

import java.util.*;
import org.bukkit.plugin.Plugin;

public class PluginCommandYamlParser {
    public static List<Command> parse(Plugin plugin) {
        List<Command> commands = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> e : plugin.getDescription().getCommands().entrySet()) {
            PluginCommand command = new PluginCommand(e.getKey(), plugin);
            Object usage = e.getValue().get("usage");
            if (usage != null) {
                command.setUsage(usage.toString());
            }
            Object aliases = e.getValue().get("aliases");
            List<?> list = aliases instanceof List<?> l ? l : aliases == null ? List.of() : List.of(aliases);
            // Bukkit also drops aliases containing ':' and reads the description and permission
            // keys.
            command.setAliases(list.stream().map(Object::toString).toList());
            commands.add(command);
        }
        return commands;
    }
}
