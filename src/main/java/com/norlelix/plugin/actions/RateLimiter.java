package com.norlelix.plugin.actions;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Limiteur en memoire : plafond global par minute + plafond par joueur par jour.
 * Deux fenetres glissantes (timestamps).
 */
public final class RateLimiter {

    private static final long MINUTE_MILLIS = 60_000L;
    private static final long DAY_MILLIS = 86_400_000L;

    private final int maxPerMinute;
    private final int maxPerPlayerPerDay;

    private final Deque<Long> globalWindow = new ArrayDeque<>();
    private final Map<UUID, Deque<Long>> perPlayer = new HashMap<>();

    public RateLimiter(int maxPerMinute, int maxPerPlayerPerDay) {
        // Limits below 1 are raised to 1, so a zero or negative setting still allows one command
        // per window.
        this.maxPerMinute = Math.max(1, maxPerMinute);
        this.maxPerPlayerPerDay = Math.max(1, maxPerPlayerPerDay);
    }

    /**
     * @return null si la commande est autorisee (et comptabilisee), sinon la
     * raison du refus (plafond global ou plafond joueur).
     */
    public synchronized String tryAcquire(UUID player, long now) {
        // Fenetre globale 1 minute.
        prune(globalWindow, now - MINUTE_MILLIS);
        // The global cap is checked first. A refused call records a timestamp in neither window.
        if (globalWindow.size() >= maxPerMinute) {
            return "plafond global atteint (" + maxPerMinute + "/min)";
        }

        // A null player is counted only against the global cap.
        Deque<Long> playerWindow = null;
        if (player != null) {
            playerWindow = perPlayer.computeIfAbsent(player, k -> new ArrayDeque<>());
            prune(playerWindow, now - DAY_MILLIS);
            if (playerWindow.size() >= maxPerPlayerPerDay) {
                return "plafond joueur atteint (" + maxPerPlayerPerDay + "/jour)";
            }
        }

        globalWindow.addLast(now);
        if (playerWindow != null) playerWindow.addLast(now);
        cleanupEmpty();
        return null;
    }

    private static void prune(Deque<Long> window, long cutoff) {
        // Strictly older than the cutoff is dropped. For example, with now=61000 the cutoff is
        // 1000, so an entry at 1000 is kept and the window covers [now-60000, now].
        while (!window.isEmpty() && window.peekFirst() < cutoff) {
            window.pollFirst();
        }
    }

    /** Garde la map bornee : retire les joueurs dont la fenetre est vide. */
    private void cleanupEmpty() {
        // Cleanup only runs once 1024 players are tracked. It uses the wall clock, not the now
        // passed to tryAcquire.
        if (perPlayer.size() < 1024) return;
        long cutoff = System.currentTimeMillis() - DAY_MILLIS;
        perPlayer.entrySet().removeIf(e -> {
            prune(e.getValue(), cutoff);
            return e.getValue().isEmpty();
        });
    }
}
