/* Stand-in for the Paper server's schedulers: the BukkitScheduler and the global region scheduler, run by ticks,
   and the tick measurements (TPS, tick times). Tasks may be scheduled from any thread; they run in tick(). */
package com.norlelix.standin.server;

import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.logging.Level;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

final class TickScheduler implements BukkitScheduler {
    private static final int MINUTE = 1200;
    final GlobalRegionScheduler global = new Global();
    private final List<Task> tasks = new ArrayList<>();
    private final AtomicInteger ids = new AtomicInteger();
    private final long[] tickTimes = new long[100];
    private final long[] starts = new long[15 * MINUTE + 1];
    private long tick;

    final class Task implements BukkitTask {
        final int id = ids.incrementAndGet();
        final Plugin plugin;
        final boolean isGlobal;
        final Consumer<Task> body;
        final long period;
        long next;
        volatile boolean cancelled;
        final ScheduledTask view = new ScheduledTask() {
            @Override
            public CancelledState cancel() {
                // This view only ever answers CANCELLED_BY_CALLER or CANCELLED_ALREADY, even for a
                // task that is running or has already run; Paper's scheduled tasks can also answer
                // RUNNING, NEXT_RUNS_CANCELLED or ALREADY_EXECUTED.
                boolean was = cancelled;
                Task.this.cancel();
                return was ? CancelledState.CANCELLED_ALREADY : CancelledState.CANCELLED_BY_CALLER;
            }
        };

        Task(Plugin plugin, boolean isGlobal, Consumer<Task> body, long next, long period) {
            this.plugin = plugin;
            this.isGlobal = isGlobal;
            this.body = body;
            this.next = next;
            this.period = period;
        }

        @Override public int getTaskId() { return id; }
        @Override public void cancel() { cancelled = true; }
    }

    private synchronized Task add(Plugin plugin, boolean isGlobal, Consumer<Task> body, long delay, long period) {
        Task task = new Task(plugin, isGlobal, body, tick + Math.max(1, delay), period);
        tasks.add(task);
        return task;
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) { return add(plugin, false, t -> task.run(), 0, -1); }

    /** As in Bukkit: period 0 becomes 1, a negative period runs once. */
    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return add(plugin, false, t -> task.run(), delay, period == 0 ? 1 : period);
    }

    @Override public void cancelTasks(Plugin plugin) { cancel(plugin, false); }

    private synchronized void cancel(Plugin plugin, boolean isGlobal) {
        tasks.stream().filter(t -> t.plugin == plugin && t.isGlobal == isGlobal).forEach(Task::cancel);
    }

    final class Global implements GlobalRegionScheduler {
        @Override
        public ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task) {
            return add(plugin, true, t -> task.accept(t.view), 1, -1).view;
        }

        @Override
        public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long initialDelayTicks,
                long periodTicks) {
            if (initialDelayTicks < 1 || periodTicks < 1) {
                throw new IllegalArgumentException("Initial delay and period must be at least 1 tick");
            }
            return add(plugin, true, t -> task.accept(t.view), initialDelayTicks, periodTicks).view;
        }

        @Override public void cancelTasks(Plugin plugin) { cancel(plugin, true); }
    }

    /** One tick: runs the due tasks, then records the tick's duration measured from startNanos. */
    void tick(long startNanos) {
        List<Task> due = new ArrayList<>();
        long now;
        synchronized (this) {
            now = ++tick;
            for (Task t : tasks) {
                if (!t.cancelled && t.next <= now) {
                    due.add(t);
                    t.next = t.period > 0 ? now + t.period : Long.MAX_VALUE;
                }
            }
        }
        for (Task t : due) {
            if (t.cancelled) {
                continue;
            }
            try {
                t.body.accept(t);
            } catch (Throwable e) {
                t.plugin.getLogger().log(Level.WARNING, "Task #" + t.id + " for " + t.plugin.getDescription().getFullName()
                        + " generated an exception", e);
            }
        }
        synchronized (this) {
            tasks.removeIf(t -> t.cancelled || t.next == Long.MAX_VALUE);
            tickTimes[(int) (now % tickTimes.length)] = System.nanoTime() - startNanos;
            starts[(int) (now % starts.length)] = startNanos;
        }
    }

    /** TPS over the last 1, 5 and 15 minutes of ticks (or as many as ran); 20 until two ticks ran. */
    synchronized double[] tps() {
        double[] result = new double[3];
        int[] windows = {MINUTE, 5 * MINUTE, 15 * MINUTE};
        for (int i = 0; i < 3; i++) {
            long k = Math.min(windows[i], tick - 1);
            long span = k < 1 ? 0 : starts[(int) (tick % starts.length)] - starts[(int) ((tick - k) % starts.length)];
            result[i] = span > 0 ? k * 1e9 / span : 20.0;
        }
        return result;
    }

    synchronized long[] tickTimes() {
        return tickTimes.clone();
    }

    /** Average of the recorded tick durations, in milliseconds. */
    synchronized double averageTickTime() {
        long n = Math.min(tick, tickTimes.length);
        long sum = 0;
        for (long t : tickTimes) {
            sum += t;
        }
        return n == 0 ? 0 : sum / (double) n / 1e6;
    }
}
