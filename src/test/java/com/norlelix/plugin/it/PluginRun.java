package com.norlelix.plugin.it;

import com.google.gson.JsonObject;
import com.norlelix.plugin.NorlelixPlugin;
import com.norlelix.standin.ingest.IngestionStandIn;
import com.norlelix.standin.server.StandInServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/**
 * Test helper: the plug-in enabled from the test class path on the stand-in server, optionally
 * phoning home to the ingestion stand-in.
 */
final class PluginRun implements AutoCloseable {

    static final String KEY = "test-key";
    static final PrintStream QUIET = new PrintStream(OutputStream.nullOutputStream());

    final StandInServer server;
    final NorlelixPlugin plugin;

    /** Writes plugins/Norlelix/config.yml (when config is not null), then starts the server. */
    PluginRun(Path dir, String config, String... without) throws IOException {
        if (config != null) {
            writeConfig(dir, config);
        }
        server = new StandInServer(dir, Set.of(without), QUIET);
        plugin = (NorlelixPlugin) server.loadPluginFromClasspath(PluginRun.class.getClassLoader());
    }

    static void writeConfig(Path dir, String config) throws IOException {
        Path file = dir.resolve("plugins/Norlelix/config.yml");
        Files.createDirectories(file.getParent());
        Files.writeString(file, config);
    }

    /** Phone-home to the ingestion stand-in with the shortest periods; extra YAML appended. */
    static String phoneHome(IngestionStandIn ingest, String key, String extra) {
        return "api:\n  key: " + key + "\n  url: " + ingest.url() + "\n  server-id: srv-test\n"
                + "batch-interval: 5\nsampling:\n  proximity-seconds: 5\n  economy-seconds: 30\n"
                + "  block-flush-seconds: 5\n" + extra;
    }

    static IngestionStandIn ingestion() throws IOException {
        return new IngestionStandIn(0, KEY, QUIET);
    }

    void run(String... lines) {
        for (String line : lines) {
            server.runLine(line);
        }
    }

    /** Output lines printed after the given count. */
    List<String> outputSince(int from) {
        List<String> all = server.output();
        return all.subList(from, all.size());
    }

    boolean logged(String fragment) {
        return server.output().stream().anyMatch(line -> line.contains(fragment));
    }

    /** Offline-mode UUID of the stand-in server's players. */
    static String uuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(java.nio.charset.StandardCharsets.UTF_8))
                .toString();
    }

    static List<JsonObject> events(IngestionStandIn ingest, String type) {
        return ingest.events().stream().filter(e -> e.get("type").getAsString().equals(type)).toList();
    }

    /** Polls for up to the given time, ticking the server so that scheduled tasks run. */
    void await(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met within " + millis + " ms");
            }
            server.tick(1);
            Thread.sleep(50);
        }
    }

    @Override
    public void close() {
        server.stop();
    }
}
