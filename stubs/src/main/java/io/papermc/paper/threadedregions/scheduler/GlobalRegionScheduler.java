/* Stand-in for Paper's GlobalRegionScheduler (only what this project calls). */
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;
import org.bukkit.plugin.Plugin;

public interface GlobalRegionScheduler {
    /** Runs task on the global region at the next tick. */
    ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task);

    /** Both values in ticks, at least 1. */
    ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long initialDelayTicks, long periodTicks);
    void cancelTasks(Plugin plugin);
}
