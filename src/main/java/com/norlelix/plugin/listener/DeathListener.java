/*
 * Enqueues one event for every player death with a PvP flag and the name of the last damage cause.
 * Without ignoreCancelled, the handler also sees events another plugin cancelled.
 */
package com.norlelix.plugin.listener;

import com.norlelix.plugin.phonehome.EventFactory;
import com.norlelix.plugin.phonehome.PhoneHomeClient;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.PlayerDeathEvent;

/** Mort de joueur : PvP si un tueur joueur est connu, avec la cause des derniers dégâts. */
public final class DeathListener implements Listener {

    private final PhoneHomeClient client;

    public DeathListener(PhoneHomeClient client) {
        this.client = client;
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onDeath(PlayerDeathEvent event) {
        Player player = event.getEntity();
        // PvP is true only when the server knows a player killer; mob or environment deaths give
        // false.
        boolean isPvp = player.getKiller() != null;
        client.enqueue(EventFactory.playerDeath(player.getUniqueId(), isPvp, resolveCause(player)));
    }

    private static String resolveCause(Player player) {
        EntityDamageEvent last = player.getLastDamageCause();
        // A fall death yields "FALL"; when no damage was recorded the cause is passed on as null.
        return last != null ? last.getCause().name() : null;
    }
}
