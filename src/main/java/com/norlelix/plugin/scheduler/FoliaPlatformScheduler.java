/*
 * Runs plugin tasks on the server's global region scheduler, which it reaches only through
 * reflection. The constructor fetches the scheduler object and looks up its run, runAtFixedRate
 * and cancelTasks methods once, so each later call is a single reflective invoke on that shared
 * object. Each Runnable is wrapped in a Consumer that ignores the task handle the scheduler passes
 * in. Reflective failures while scheduling or cancelling are logged as warnings and not rethrown,
 * while failures in the constructor propagate to its caller.
 */
package com.norlelix.plugin.scheduler;

import java.lang.reflect.Method;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

final class FoliaPlatformScheduler implements PlatformScheduler {
    private final Plugin plugin;
    private final Object globalScheduler;
    private final Method runMethod;
    private final Method runAtFixedRateMethod;
    private final Method cancelTasksMethod;

    /**
     * Throws if the server has no getGlobalRegionScheduler method or its scheduler lacks any of
     * the three methods, so a built instance has every Method field set.
     */
    FoliaPlatformScheduler(Plugin plugin) throws ReflectiveOperationException {
        this.plugin = plugin;

        Method getGlobal = Bukkit.class.getMethod("getGlobalRegionScheduler");
        // The method is static, so invoke takes null as its target.
        this.globalScheduler = getGlobal.invoke(null);
        Class<?> schedulerClass = globalScheduler.getClass();

        this.runMethod = findMethod(schedulerClass, "run", Plugin.class, Consumer.class);
        this.runAtFixedRateMethod = findMethod(schedulerClass, "runAtFixedRate",
                Plugin.class, Consumer.class, long.class, long.class);
        this.cancelTasksMethod = findMethod(schedulerClass, "cancelTasks", Plugin.class);
    }

    // Prefer the public interface method so reflective calls work on non-public implementation classes.
    private static Method findMethod(Class<?> type, String name, Class<?>... params)
            throws NoSuchMethodException {
        // getInterfaces lists only the interfaces the class declares directly, and the first one
        // with a matching public method wins.
        for (Class<?> iface : type.getInterfaces()) {
            try {
                return iface.getMethod(name, params);
            } catch (NoSuchMethodException ignored) {
            }
        }
        // Fallback when no direct interface declares the method; throws NoSuchMethodException if
        // the class has no public match either.
        return type.getMethod(name, params);
    }

    @Override
    public void runGlobal(Runnable task) {
        try {
            // The cast lets the lambda be passed as a plain Object argument to invoke; the
            // scheduler's task handle is dropped and only the Runnable runs.
            runMethod.invoke(globalScheduler, plugin, (Consumer<Object>) ignored -> task.run());
        } catch (ReflectiveOperationException e) {
            plugin.getLogger().warning(
                    "Impossible de planifier une tache globale (Folia): " + e.getMessage());
        }
    }

    @Override
    public void runGlobalRepeating(Runnable task, long initialDelayTicks, long periodTicks) {
        try {
            // Both delays are raised to at least one tick, e.g. an initial delay of 0 and a period
            // of -5 become 1 and 1.
            runAtFixedRateMethod.invoke(globalScheduler, plugin,
                    (Consumer<Object>) ignored -> task.run(),
                    Math.max(1L, initialDelayTicks),
                    Math.max(1L, periodTicks));
        } catch (ReflectiveOperationException e) {
            plugin.getLogger().warning(
                    "Impossible de planifier une tache repetee (Folia): " + e.getMessage());
        }
    }

    @Override
    public void cancelAll() {
        try {
            cancelTasksMethod.invoke(globalScheduler, plugin);
        } catch (ReflectiveOperationException e) {
            plugin.getLogger().warning(
                    "Impossible d'annuler les taches (Folia): " + e.getMessage());
        }
    }
}
