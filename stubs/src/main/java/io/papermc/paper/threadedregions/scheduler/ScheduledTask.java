/* Stand-in for Paper's ScheduledTask (only what this project calls). */
package io.papermc.paper.threadedregions.scheduler;

public interface ScheduledTask {
    CancelledState cancel();

    enum CancelledState {
        CANCELLED_BY_CALLER, CANCELLED_ALREADY, NEXT_RUNS_CANCELLED, NEXT_RUNS_CANCELLED_ALREADY, RUNNING,
        ALREADY_EXECUTED
    }
}
