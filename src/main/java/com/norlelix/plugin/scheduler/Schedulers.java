package com.norlelix.plugin.scheduler;

import org.bukkit.plugin.Plugin;

/**
 * Choisit le planificateur de la plateforme : region globale sur Folia, scheduler Bukkit
 * ailleurs.
 */
public final class Schedulers {

    /** Classe presente uniquement sur les serveurs Folia. */
    private static final String FOLIA_MARKER = "io.papermc.paper.threadedregions.RegionizedServer";

    private Schedulers() {}

    public static boolean isFolia() {
        try {
            Class.forName(FOLIA_MARKER);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * On Folia, a server without the expected global scheduler methods falls back to the Bukkit
     * scheduler with a warning.
     */
    public static PlatformScheduler create(Plugin plugin) {
        if (isFolia()) {
            try {
                return new FoliaPlatformScheduler(plugin);
            } catch (ReflectiveOperationException e) {
                plugin.getLogger().warning("Scheduler Folia indisponible, repli sur Bukkit: " + e.getMessage());
            }
        }
        return new BukkitPlatformScheduler(plugin);
    }
}
