package com.norlelix.plugin.listener;

import com.norlelix.plugin.phonehome.EventFactory;
import com.norlelix.plugin.phonehome.PhoneHomeClient;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/** Sessions de jeu : debut a la connexion, fin a la deconnexion avec la duree en secondes. */
public final class SessionListener implements Listener {

    private final PhoneHomeClient client;
    /** uuid -> instant de connexion (epoch ms), retire a la deconnexion. */
    private final ConcurrentHashMap<UUID, Long> joinedAt = new ConcurrentHashMap<>();

    public SessionListener(PhoneHomeClient client) {
        this.client = client;
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        joinedAt.put(player.getUniqueId(), System.currentTimeMillis());
        client.enqueue(EventFactory.sessionStart(player.getUniqueId(), player.getWorld().getName()));
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        Long start = joinedAt.remove(player.getUniqueId());
        // A player who joined before this listener was registered has no start: duration 0.
        long seconds = start == null ? 0L : (System.currentTimeMillis() - start) / 1000L;
        client.enqueue(EventFactory.sessionEnd(player.getUniqueId(), seconds, player.getWorld().getName()));
    }
}
