package com.norlelix.plugin.collector;

import com.norlelix.plugin.phonehome.EventFactory;
import com.norlelix.plugin.phonehome.PhoneHomeClient;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;

/**
 * Deduit les jalons « premiere fois » par joueur (un joueur ne debloque un jalon
 * donne qu'une seule fois).
 */
public final class MilestoneTracker {

    // Jalons en jeu (debloques a la 1re action correspondante). first_join
    // est emis par onJoin() pour un joueur sans hasPlayedBefore() et
    // n'apparait donc pas ici.
    private static final Set<String> IN_GAME_MILESTONES = Set.of(
            "first_move", "first_block", "first_chat", "first_command");

    private final PhoneHomeClient client;
    private final boolean enabled;

    /**
     * uuid -> jalons encore non debloques pour ce joueur. Purge au quit ou
     * quand tous les jalons sont leves.
     */
    private final ConcurrentHashMap<UUID, Set<String>> pending = new ConcurrentHashMap<>();

    public MilestoneTracker(PhoneHomeClient client, boolean enabled) {
        this.client = client;
        this.enabled = enabled;
    }

    public void onJoin(Player player) {
        // Only players without hasPlayedBefore() enter pending. For everyone else, record does
        // nothing.
        if (!enabled || player.hasPlayedBefore()) return;
        UUID uuid = player.getUniqueId();
        client.enqueue(EventFactory.firstMilestone(uuid, "first_join"));
        // The set is concurrent so that remove in record is atomic. Only the caller whose remove
        // returns true enqueues, so each milestone is sent at most once.
        Set<String> left = ConcurrentHashMap.newKeySet();
        left.addAll(IN_GAME_MILESTONES);
        pending.put(uuid, left);
    }

    /** Apres un premier event de jeu, leve le jalon correspondant une seule fois. */
    public void record(UUID uuid, String milestone) {
        if (!enabled) return;
        Set<String> left = pending.get(uuid);
        if (left != null && left.remove(milestone)) {
            client.enqueue(EventFactory.firstMilestone(uuid, milestone));
            // Once all four in-game milestones are sent, the player's entry is dropped.
            if (left.isEmpty()) pending.remove(uuid);
        }
    }

    public void onQuit(UUID uuid) {
        // Milestones not yet reached are discarded. onJoin only recreates them for a player
        // without hasPlayedBefore().
        pending.remove(uuid);
    }
}
