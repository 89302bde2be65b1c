/* Stand-in for Bukkit's World (only what this project calls). */
package org.bukkit;

import java.util.UUID;

public interface World {
    String getName();
    UUID getUID();
}
