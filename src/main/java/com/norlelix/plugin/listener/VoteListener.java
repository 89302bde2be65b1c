package com.norlelix.plugin.listener;

import com.norlelix.plugin.phonehome.EventFactory;
import com.norlelix.plugin.phonehome.PhoneHomeClient;
import com.vexsoftware.votifier.model.Vote;
import com.vexsoftware.votifier.model.VotifierEvent;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

/**
 * Vote site de listing (Votifier). Le vote ne porte qu'un pseudo : il faut le résoudre en UUID
 * (online puis cache offline). On n'enregistre que si l'UUID est résolu.
 */
public final class VoteListener implements Listener {

    private final PhoneHomeClient client;

    public VoteListener(PhoneHomeClient client) {
        this.client = client;
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onVote(VotifierEvent event) {
        Vote vote = event.getVote();
        // The username comes from the vote service as given and may be null or blank.
        UUID uuid = resolveUuid(vote.getUsername());
        if (uuid == null) {
            // UUID non résolu : on n'invente pas d'identité.
            return;
        }
        // The service name is passed through unchanged.
        client.enqueue(EventFactory.vote(uuid, vote.getServiceName()));
    }

    /**
     * Résout le pseudo du voteur en UUID : joueur en ligne d'abord, sinon cache offline.
     * Retourne {@code null} si non résolvable (jamais d'identité inventée).
     */
    private static UUID resolveUuid(String username) {
        if (username == null || username.isBlank()) {
            return null;
        }
        // A player who is online wins over the offline cache.
        Player online = Bukkit.getPlayerExact(username);
        if (online != null) {
            return online.getUniqueId();
        }
        // getOfflinePlayerIfCached only reads the server's local cache and never triggers a
        // profile lookup. A name the server has never seen gives null, and the vote is skipped.
        OfflinePlayer offline = Bukkit.getOfflinePlayerIfCached(username);
        return offline != null ? offline.getUniqueId() : null;
    }
}
