/* Stand-in for Bukkit's InvalidDescriptionException. */
package org.bukkit.plugin;

public class InvalidDescriptionException extends Exception {
    public InvalidDescriptionException(String message) { super(message); }
}
