/*
 * Loads the plug-in on a StandInServer and checks that Schedulers picks the Bukkit scheduler
 * there. It then drives a FoliaPlatformScheduler directly, ticking the server and counting task
 * runs before and after cancelAll.
 */
package com.norlelix.plugin.scheduler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.norlelix.standin.server.StandInServer;

import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.plugin.Plugin;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FoliaPlatformSchedulerTest {

    @Test
    void runsOnGlobalRegionSchedulerUntilCancelled(@TempDir Path dir) throws Exception {
        StandInServer server = new StandInServer(dir, Set.of(), new PrintStream(OutputStream.nullOutputStream()));
        try {
            Plugin plugin = server.loadPluginFromClasspath(getClass().getClassLoader());
            // The stand-in is Paper, not Folia: the plug-in itself runs on the Bukkit scheduler.
            assertFalse(Schedulers.isFolia());
            assertInstanceOf(BukkitPlatformScheduler.class, Schedulers.create(plugin));

            PlatformScheduler folia = new FoliaPlatformScheduler(plugin);
            AtomicInteger once = new AtomicInteger();
            AtomicInteger repeated = new AtomicInteger();
            folia.runGlobal(once::incrementAndGet);
            // Taking 1 and 2 as initial delay and period, the task runs on ticks 1, 3 and 5 of the
            // five ticks, which gives the expected 3.
            folia.runGlobalRepeating(repeated::incrementAndGet, 1, 2);
            server.tick(5);
            assertEquals(1, once.get());
            assertEquals(3, repeated.get());

            folia.cancelAll();
            // Five more ticks after cancelAll leave the count at 3, showing the repeating task has
            // stopped.
            server.tick(5);
            assertEquals(3, repeated.get());
        } finally {
            // In finally, so a failed assertion still shuts the server down.
            server.stop();
        }
    }
}
