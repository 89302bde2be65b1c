/* Stand-in for the Paper server's online player (and its world, block and offline-player objects). */
package com.norlelix.standin.server;

import java.util.UUID;
import org.bukkit.*;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageEvent;

final class StandInPlayer implements Player {
    private final StandInServer server;
    private final String name;
    private final UUID id;
    private final boolean playedBefore;
    private final long lastLogin = System.currentTimeMillis(); // made when the player joins
    volatile Location location;
    volatile Player killer;
    volatile EntityDamageEvent lastDamageCause;

    StandInPlayer(StandInServer server, String name, boolean playedBefore, Location location) {
        this.server = server;
        this.name = name;
        this.id = offlineId(name);
        this.playedBefore = playedBefore;
        this.location = location;
    }

    /** The offline-mode UUID of a name. */
    static UUID offlineId(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    /** Prints as "[-> name] message". */
    @Override
    public void sendMessage(String message) {
        for (String line : message.split("\n", -1)) {
            server.print("[-> " + name + "] " + line);
        }
    }

    @Override public String getName() { return name; }
    @Override public UUID getUniqueId() { return id; }
    @Override public boolean hasPlayedBefore() { return playedBefore; }
    @Override public long getLastLogin() { return lastLogin; }
    @Override public World getWorld() { return location.getWorld(); }
    @Override public Location getLocation() { return location; }
    @Override public Player getKiller() { return killer; }
    @Override public EntityDamageEvent getLastDamageCause() { return lastDamageCause; }
    record StandInWorld(String getName, UUID getUID) implements World { }

    record StandInBlock(Material getType, Location getLocation) implements Block {
        @Override public World getWorld() { return getLocation.getWorld(); }
    }

    record Cached(UUID getUniqueId, String getName, boolean hasPlayedBefore) implements OfflinePlayer {
        /** This stand-in keeps no login time of an offline player: 0, Paper's answer when none is known. */
        @Override public long getLastLogin() { return 0L; }
    }
}
