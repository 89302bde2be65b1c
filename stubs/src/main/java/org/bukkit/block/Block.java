/* Stand-in for Bukkit's Block (only what this project calls). */
package org.bukkit.block;

import org.bukkit.*;

public interface Block {
    Material getType();
    World getWorld();
    Location getLocation();
}
