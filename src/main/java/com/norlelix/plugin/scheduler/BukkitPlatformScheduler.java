package com.norlelix.plugin.scheduler;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

/**
 * Runs tasks on the main server thread through the Bukkit scheduler (Paper, Spigot).
 */
final class BukkitPlatformScheduler implements PlatformScheduler {
    private final Plugin plugin;

    BukkitPlatformScheduler(Plugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public void runGlobal(Runnable task) {
        Bukkit.getScheduler().runTask(plugin, task);
    }

    @Override
    public void runGlobalRepeating(Runnable task, long initialDelayTicks, long periodTicks) {
        // Same clamping as the Folia scheduler: at least one tick for delay and period.
        Bukkit.getScheduler().runTaskTimer(plugin, task, Math.max(1L, initialDelayTicks),
                Math.max(1L, periodTicks));
    }

    @Override
    public void cancelAll() {
        // Cancels every task this plugin registered on the Bukkit scheduler.
        Bukkit.getScheduler().cancelTasks(plugin);
    }
}
