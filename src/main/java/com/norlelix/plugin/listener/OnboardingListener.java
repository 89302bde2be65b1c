/*
 * Feeds onboarding milestones to a shared MilestoneTracker from player events: join and quit are
 * passed straight through, while moves to another block and commands are recorded as the
 * first_move and first_command milestones. Whether a milestone is kept once or on every call is up
 * to the tracker.
 */
package com.norlelix.plugin.listener;

import com.norlelix.plugin.collector.MilestoneTracker;

import org.bukkit.Location;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/** Jalons d'onboarding : premiere connexion, premier deplacement, premiere commande. */
public final class OnboardingListener implements Listener {

    private final MilestoneTracker milestones;

    public OnboardingListener(MilestoneTracker milestones) {
        this.milestones = milestones;
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        milestones.onJoin(event.getPlayer());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        milestones.onQuit(event.getPlayer().getUniqueId());
    }

    /**
     * Only a move to another block counts; turning the head alone does not.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onMove(PlayerMoveEvent event) {
        Location from = event.getFrom();
        Location to = event.getTo();
        // A null destination, or the same block on all three axes, ends here; for example a walk
        // from x 10.2 to x 10.9 stays in block 10 and records nothing.
        if (to == null || (from.getBlockX() == to.getBlockX() && from.getBlockY() == to.getBlockY()
                && from.getBlockZ() == to.getBlockZ())) {
            return;
        }
        milestones.record(event.getPlayer().getUniqueId(), "first_move");
    }

    /**
     * ignoreCancelled skips commands that another plugin cancelled.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onCommand(PlayerCommandPreprocessEvent event) {
        milestones.record(event.getPlayer().getUniqueId(), "first_command");
    }
}
