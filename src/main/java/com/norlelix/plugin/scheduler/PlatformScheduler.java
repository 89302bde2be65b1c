/*
 * Schedules global one-off and repeating tasks, and cancels them.
 */
package com.norlelix.plugin.scheduler;

public interface PlatformScheduler {
    void runGlobal(Runnable task);

    void runGlobalRepeating(Runnable task, long initialDelayTicks, long periodTicks);

    void cancelAll();
}
