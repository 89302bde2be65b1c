/*
 * Starts the plug-in with phone-home aimed at an IngestionStandIn built by PluginRun and drives
 * player lines through the server. It then inspects the batches the ingestion side recorded. One
 * test checks the batch envelope, and checks that sent plus dropped events add up to every event
 * produced when the queue is small. The other uses a key the ingestion side refuses, and checks
 * through the status command and the log that events stay queued and none are recorded.
 */
package com.norlelix.plugin.it;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.norlelix.standin.ingest.IngestionStandIn;

import java.nio.file.Path;
import java.time.Instant;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Delivery of the queued events to the ingestion stand-in. */
class BatchDeliveryTest {

    @TempDir
    Path dir;

    @Test
    void batchIsGzippedWithKeyAndEnvelopeAndCountsDropsOfAFullQueue() throws Exception {
        try (IngestionStandIn ingest = PluginRun.ingestion()) {
            // queue-capacity: 100 is appended to the phone-home YAML. 40 join/quit pairs make 3
            // events each, 120 in all, which is more than the queue holds, so some must be
            // dropped.
            try (PluginRun run = new PluginRun(dir, PluginRun.phoneHome(ingest, PluginRun.KEY, "queue-capacity: 100\n"))) {
                for (int i = 0; i < 40; i++) {
                    run.run("join P" + i, "quit P" + i); // session_start, first_join, session_end
                }
            }
            // Read after the inner try has closed the PluginRun and stopped the server, so every
            // batch it sent is already recorded.
            List<IngestionStandIn.Batch> batches = ingest.batches();
            IngestionStandIn.Batch last = batches.get(batches.size() - 1);
            assertTrue(last.gzip());
            assertEquals(PluginRun.KEY, last.apiKey());
            JsonObject body = last.body();
            UUID.fromString(body.get("batchId").getAsString());
            Instant.parse(body.get("sentAt").getAsString());
            assertEquals("srv-test", body.get("serverId").getAsString());
            assertEquals("1.0.0", body.get("pluginVersion").getAsString());
            assertTrue(body.get("minecraftVersion").getAsString().startsWith("1.21.4"));
            // Drops are reported per batch in droppedEvents, so the two sums over all batches must
            // give back the 120 events, for example 100 sent and 20 dropped.
            long sent = batches.stream().mapToLong(b -> b.body().getAsJsonArray("events").size()).sum();
            long dropped = batches.stream().mapToLong(b -> b.body().get("droppedEvents").getAsLong()).sum();
            assertTrue(dropped > 0);
            assertEquals(120, sent + dropped);
        }
    }

    @Test
    void rejectedKeyKeepsEventsQueued() throws Exception {
        try (IngestionStandIn ingest = PluginRun.ingestion();
                PluginRun run = new PluginRun(dir, PluginRun.phoneHome(ingest, "wrong-key", ""))) {
            run.run("join Ann"); // session_start, first_join
            // await ticks the server every 50 ms until the client's circuit is open, and fails
            // after 10 000 ms.
            run.await(() -> run.plugin.phoneHomeClient().isCircuitOpen(), 10_000); // first periodic flush failed
            // The output size is taken just before the status command, so outputSince returns only
            // its lines.
            int from = run.server.output().size();
            run.run("norlelix status");
            // The two events from the join stay counted as waiting, with none sent and none lost.
            assertTrue(run.outputSince(from).contains("[Norlelix] File: 2 en attente, 0 envoyes, 0 perdus (drop controle)."));
            assertTrue(ingest.rejected() > 0);
            assertTrue(ingest.batches().isEmpty());
            assertTrue(run.logged("authentification refusee (HTTP 401)"));
        }
    }
}
