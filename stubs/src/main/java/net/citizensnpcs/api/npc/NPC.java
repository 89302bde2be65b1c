/* Stand-in for Citizens' NPC (only what this project calls). */
package net.citizensnpcs.api.npc;

import org.bukkit.Location;

public interface NPC {
    String getName();
    boolean spawn(Location location);
}
