/* Stand-in for Bukkit's OfflinePlayer (only what this project calls). */
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {
    UUID getUniqueId();
    String getName();
    boolean hasPlayedBefore();
    /** Epoch milliseconds of this player's last login, or 0. */
    long getLastLogin();
}
