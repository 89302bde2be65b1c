/*
 * Checks what survives a reload of the plug-in, and checks the marker command. Each test has its
 * own temp folder and IngestionStandIn, and reads the recorded events after the PluginRun has
 * closed. The cases are: turning phone-home on by rewriting config.yml and reloading, a session
 * whose join comes before a reload, block counts taken on both sides of a reload, and marker
 * labels.
 */
package com.norlelix.plugin.it;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.norlelix.standin.ingest.IngestionStandIn;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ReloadAndMarkerTest {

    @TempDir
    Path dir;

    @Test
    void reloadTurningPhoneHomeOnCollectsOnceLikeAFreshStart() throws Exception {
        try (IngestionStandIn ingest = PluginRun.ingestion()) {
            // A null config writes no config.yml, so the plug-in starts without phone-home.
            try (PluginRun run = new PluginRun(dir, null)) {
                assertTrue(run.logged("Phone-home INACTIF"));
                PluginRun.writeConfig(dir, PluginRun.phoneHome(ingest, PluginRun.KEY, ""));
                // Two reloads in a row with the new config must still give a single session_start
                // and, after 1200 ticks, a single heartbeat.
                run.run("norlelix reload", "norlelix reload", "join Bob");
                run.server.tick(1200);
            }
            List<JsonObject> sessions = PluginRun.events(ingest, "session_start");
            assertEquals(1, sessions.size());
            assertEquals(PluginRun.uuid("Bob"), sessions.get(0).get("playerUuid").getAsString());
            assertEquals(1, PluginRun.events(ingest, "server_heartbeat").size());
        }
    }

    @Test
    void sessionSpanningAReloadKeepsItsDuration() throws Exception {
        try (IngestionStandIn ingest = PluginRun.ingestion()) {
            long start = System.currentTimeMillis();
            try (PluginRun run = new PluginRun(dir, PluginRun.phoneHome(ingest, PluginRun.KEY, ""))) {
                run.run("join Alice", "norlelix reload");
                // Sleeping over a second makes durationSeconds at least 1 when the join time is
                // kept across the reload.
                Thread.sleep(1100);
                run.run("quit Alice");
            }
            long seconds = PluginRun.events(ingest, "session_end").get(0).get("durationSeconds").getAsLong();
            // The upper bound is the wall time since just before the server started, so a longer
            // duration fails the check.
            assertTrue(seconds >= 1 && seconds <= (System.currentTimeMillis() - start) / 1000, "duration " + seconds);
        }
    }

    @Test
    void blocksCountedBeforeAReloadOrAStopAreSent() throws Exception {
        try (IngestionStandIn ingest = PluginRun.ingestion()) {
            try (PluginRun run = new PluginRun(dir, PluginRun.phoneHome(ingest, PluginRun.KEY, ""))) {
                // STONE is counted before the reload and DIRT after it, and no ticks run. Both
                // events reach ingest only if pending counts are sent at reload and at stop.
                run.run("join Alice", "place Alice STONE", "norlelix reload", "break Alice DIRT");
            }
            assertEquals("STONE", PluginRun.events(ingest, "block_place").get(0).get("material").getAsString());
            assertEquals("DIRT", PluginRun.events(ingest, "block_break").get(0).get("material").getAsString());
        }
    }

    @Test
    void markerIsQueuedWithAuthorAndCutLabel() throws Exception {
        try (IngestionStandIn ingest = PluginRun.ingestion()) {
            try (PluginRun run = new PluginRun(dir, PluginRun.phoneHome(ingest, PluginRun.KEY, ""))) {
                // The second label is 130 characters long, and the test expects it cut to 120.
                run.run("mmark launch", "mmark " + "x".repeat(130));
                assertTrue(run.logged("[Norlelix] Marqueur « launch » empile."));
            }
            List<JsonObject> markers = PluginRun.events(ingest, "marker");
            assertEquals(2, markers.size());
            // The command is run from the console, so author is CONSOLE.
            assertEquals("CONSOLE", markers.get(0).get("author").getAsString());
            assertEquals("launch", markers.get(0).get("label").getAsString());
            assertEquals("x".repeat(120), markers.get(1).get("label").getAsString());
        }
    }
}
