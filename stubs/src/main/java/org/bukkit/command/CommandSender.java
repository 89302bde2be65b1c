/* Stand-in for Bukkit's CommandSender (only what this project calls). */
package org.bukkit.command;

public interface CommandSender {
    void sendMessage(String message);
    String getName();
}
