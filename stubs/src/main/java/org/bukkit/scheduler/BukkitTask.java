/* Stand-in for Bukkit's BukkitTask (only what this project calls). */
package org.bukkit.scheduler;

public interface BukkitTask {
    int getTaskId();
    void cancel();
}
