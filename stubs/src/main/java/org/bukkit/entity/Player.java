/* Stand-in for Bukkit's Player (only what this project calls). */
package org.bukkit.entity;

import org.bukkit.OfflinePlayer;

public interface Player extends Entity, OfflinePlayer {
    /** The player who killed this one, or null. */
    Player getKiller();
}
