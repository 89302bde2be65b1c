package com.norlelix.plugin.collector;

import com.norlelix.plugin.PluginSettings;
import com.norlelix.plugin.hook.LuckPermsHook;
import com.norlelix.plugin.hook.VaultHook;
import com.norlelix.plugin.phonehome.EventFactory;
import com.norlelix.plugin.phonehome.PhoneHomeClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Echantillonnage periodique : proximite sociale (rayon par monde, 1 arete par
 * paire par fenetre d'echantillonnage, bornee par {@code maxProximityEdges}),
 * snapshots de solde Vault, et rang LuckPerms (1 event a chaque changement).
 * Tout passe par PhoneHomeClient.enqueue().
 *
 * <p>Les hooks Vault et LuckPerms sont optionnels : resolution lazy, null check
 * et catch Throwable autour de chaque appel.
 */
public final class SamplingCollector {

    private final JavaPlugin plugin;
    private final PhoneHomeClient client;
    private final PluginSettings settings;

    // Resolution lazy + cache : resolue uniquement si le feature flag
    // correspondant est actif, jamais mise en cache si la resolution a echoue
    // (nouvelle tentative au prochain echantillonnage).
    private volatile VaultHook vault;
    private volatile LuckPermsHook luckPerms;

    /**
     * These hold the last value emitted per online player. They are trimmed to online players on
     * every economy/rank sample.
     */
    private final ConcurrentHashMap<UUID, Double> lastBalance = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<UUID, String> lastRank = new ConcurrentHashMap<>();

    public SamplingCollector(JavaPlugin plugin, PhoneHomeClient client, PluginSettings settings) {
        this.plugin = plugin;
        this.client = client;
        this.settings = settings;
    }

    private VaultHook vault() {
        VaultHook v = vault;
        // A hook that is already cached is returned even if the feature flag is now off. A null
        // result is not cached, so resolution is retried on the next call.
        if (v == null && settings.collectEconomy()) {
            v = VaultHook.tryCreate(plugin);
            if (v != null) vault = v;
        }
        return v;
    }

    private LuckPermsHook luckPerms() {
        LuckPermsHook l = luckPerms;
        if (l == null && settings.collectRanks()) {
            l = LuckPermsHook.tryCreate(plugin);
            if (l != null) luckPerms = l;
        }
        return l;
    }

    /**
     * Rayon par monde ; plafonne a {@code maxProximityEdges} aretes emises
     * par fenetre d'echantillonnage.
     */
    public void sampleProximity() {
        int radius = settings.proximityRadius();
        // Widened to long so squaring cannot overflow int. Squared distances are compared to avoid
        // sqrt, e.g. radius 16 gives 256.
        long radiusSq = (long) radius * radius;
        long durationSeconds = settings.proximitySeconds();
        int cap = settings.maxProximityEdges();

        // Regroupe les joueurs par monde
        Map<UUID, List<Player>> byWorld = new HashMap<>();
        for (Player player : Bukkit.getOnlinePlayers()) {
            byWorld.computeIfAbsent(player.getWorld().getUID(), k -> new ArrayList<>()).add(player);
        }

        int emitted = 0;
        for (List<Player> group : byWorld.values()) {
            int size = group.size();
            for (int i = 0; i < size; i++) {
                Player a = group.get(i);
                Location la = a.getLocation();
                // Starting j at i+1 visits each unordered pair once per call.
                for (int j = i + 1; j < size; j++) {
                    Player b = group.get(j);
                    Location lb = b.getLocation();
                    double dx = la.getX() - lb.getX();
                    double dy = la.getY() - lb.getY();
                    double dz = la.getZ() - lb.getZ();
                    // Strict comparison, so a pair exactly at the radius counts as near.
                    if (dx * dx + dy * dy + dz * dz > radiusSq) continue;
                    UUID ua = a.getUniqueId();
                    UUID ub = b.getUniqueId();
                    // Normalize pair order
                    UUID first = ua.compareTo(ub) <= 0 ? ua : ub;
                    UUID second = first.equals(ua) ? ub : ua;
                    client.enqueue(EventFactory.socialProximity(first, second, durationSeconds));
                    // The cap spans all worlds, and return ends the whole pass. Because the check
                    // follows the increment, a cap of 0 or less still emits one edge.
                    if (++emitted >= cap) return;
                }
            }
        }
    }

    /**
     * Un snapshot de solde quand il change ; un event de rang quand le groupe
     * principal change.
     */
    public void sampleEconomyRanks() {
        // Hooks are resolved once per pass, not per player.
        VaultHook v = vault();
        LuckPermsHook l = luckPerms();
        Set<UUID> online = new HashSet<>();
        for (Player player : Bukkit.getOnlinePlayers()) {
            UUID uuid = player.getUniqueId();
            online.add(uuid);

            if (v != null) sampleBalance(uuid, player, v);

            if (l != null) sampleRank(uuid, l);
        }
        // Drop cache entries for players no longer online
        lastBalance.keySet().retainAll(online);
        lastRank.keySet().retainAll(online);
    }

    private void sampleBalance(UUID uuid, Player player, VaultHook vault) {
        try {
            double balance = vault.balanceOf(player);
            Double previous = lastBalance.get(uuid);
            // Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0. The first
            // sample is always emitted.
            if (previous == null || Double.compare(previous, balance) != 0) {
                lastBalance.put(uuid, balance);
                client.enqueue(EventFactory.balanceSnapshot(uuid, balance));
            }
        } catch (Throwable t) { /* hook indisponible : echantillon ignore */ }
    }

    private void sampleRank(UUID uuid, LuckPermsHook luckPerms) {
        try {
            String group = luckPerms.primaryGroup(uuid);
            // A null group leaves the cache untouched and emits nothing.
            if (group == null) return;
            String previous = lastRank.get(uuid);
            if (!group.equals(previous)) {
                lastRank.put(uuid, group);
                // On the first observation previous is null, so the event carries no prior rank.
                client.enqueue(EventFactory.rankUp(uuid, previous, group));
            }
        } catch (Throwable t) { /* hook indisponible : echantillon ignore */ }
    }
}
