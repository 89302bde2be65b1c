package com.norlelix.plugin.listener;

import com.norlelix.plugin.phonehome.EventFactory;
import com.norlelix.plugin.phonehome.PhoneHomeClient;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/** Sessions de jeu : debut a la connexion, fin a la deconnexion avec la duree en secondes. */
public final class SessionListener implements Listener {

    private final PhoneHomeClient client;

    public SessionListener(PhoneHomeClient client) {
        this.client = client;
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        client.enqueue(EventFactory.sessionStart(player.getUniqueId(), player.getWorld().getName()));
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        // Debut : l'heure de connexion du joueur (epoch ms), connue aussi apres un reload.
        long seconds = (System.currentTimeMillis() - player.getLastLogin()) / 1000L;
        client.enqueue(EventFactory.sessionEnd(player.getUniqueId(), seconds, player.getWorld().getName()));
    }
}
