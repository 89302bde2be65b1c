// Stand-in (not the real product) for the ingestion service the plug-in phones home to:
// POST /ingest (event batches, answered with an ACK) and POST /ingest/action-results.
package com.norlelix.standin.ingest;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

public final class IngestionStandIn implements AutoCloseable {

    /** One accepted POST /ingest. */
    public record Batch(boolean gzip, String apiKey, JsonObject body) {}

    private final String apiKey;
    private final PrintStream out;
    private final HttpServer server;
    private final ExecutorService pool;
    private final List<Batch> batches = new ArrayList<>();
    private final List<JsonObject> events = new ArrayList<>();
    private final List<JsonObject> results = new ArrayList<>();
    private final List<JsonObject> pendingActions = new ArrayList<>();
    private JsonObject pendingUpdate;
    private int rejected;

    public IngestionStandIn(int port, String apiKey, PrintStream out) throws IOException {
        this.apiKey = apiKey;
        this.out = out != null ? out : new PrintStream(OutputStream.nullOutputStream());
        this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        this.pool = daemonPool("ingest-standin");
        server.setExecutor(pool);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() { return server.getAddress().getPort(); }

    public String url() { return "http://127.0.0.1:" + port(); }

    /** Hands an item to the next ACK: an object with "alg" is the update block, any other an action. */
    public void offer(JsonObject item) {
        JsonObject copy = item.deepCopy();
        synchronized (this) {
            if (copy.has("alg")) {
                pendingUpdate = copy;
            } else {
                pendingActions.add(copy);
            }
        }
        out.println(copy.has("alg") ? "queued update " + str(copy.get("version"))
                : "queued action " + str(copy.get("actionId")) + " kind=" + str(copy.get("kind")));
    }

    public synchronized List<Batch> batches() { return List.copyOf(batches); }

    public synchronized List<JsonObject> events() { return List.copyOf(events); }

    public synchronized List<JsonObject> actionResults() { return List.copyOf(results); }

    public synchronized int rejected() { return rejected; }

    @Override
    public void close() {
        server.stop(0);
        pool.shutdownNow();
    }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String path = ex.getRequestURI().getPath();
            boolean ingest = path.equals("/ingest");
            if (!"POST".equals(ex.getRequestMethod()) || !(ingest || path.equals("/ingest/action-results"))) {
                respond(ex, 404, null);
                return;
            }
            String key = ex.getRequestHeaders().getFirst("X-API-Key");
            if (key == null || !MessageDigest.isEqual(key.getBytes(StandardCharsets.UTF_8),
                    apiKey.getBytes(StandardCharsets.UTF_8))) {
                synchronized (this) { rejected++; }
                out.println("rejected " + path + " (bad X-API-Key)");
                respond(ex, 401, "{\"error\":\"invalid api key\"}");
                return;
            }
            boolean gzip = "gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding"));
            JsonElement body;
            try {
                InputStream in = gzip ? new GZIPInputStream(ex.getRequestBody()) : ex.getRequestBody();
                body = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            } catch (IOException | RuntimeException e) {
                out.println("bad body on " + path + ": " + oneLine(e.toString()));
                respond(ex, 400, "{\"error\":\"bad body\"}");
                return;
            }
            if (ingest) {
                onBatch(ex, gzip, key, body);
            } else {
                onResults(ex, body);
            }
        }
    }

    private void onBatch(HttpExchange ex, boolean gzip, String key, JsonElement body) throws IOException {
        if (!body.isJsonObject()) {
            respond(ex, 400, "{\"error\":\"batch must be an object\"}");
            return;
        }
        JsonObject batch = body.getAsJsonObject();
        List<JsonObject> batchEvents = new ArrayList<>();
        if (batch.has("events") && batch.get("events").isJsonArray()) {
            for (JsonElement e : batch.getAsJsonArray("events")) {
                if (e.isJsonObject()) {
                    batchEvents.add(e.getAsJsonObject());
                }
            }
        }
        JsonObject ack = new JsonObject();
        JsonArray actions = new JsonArray();
        ack.add("pendingActions", actions);
        synchronized (this) {
            batches.add(new Batch(gzip, key, batch));
            events.addAll(batchEvents);
            pendingActions.forEach(actions::add);
            pendingActions.clear();
            if (pendingUpdate != null) {
                ack.add("update", pendingUpdate);
                pendingUpdate = null;
            }
        }
        StringBuilder lines = new StringBuilder();
        for (JsonObject e : batchEvents) {
            lines.append("event ").append(str(e.get("type")));
            for (Map.Entry<String, JsonElement> f : e.entrySet()) {
                if (!List.of("type", "eventId", "occurredAt").contains(f.getKey())) {
                    lines.append(' ').append(f.getKey()).append('=').append(str(f.getValue()));
                }
            }
            lines.append('\n');
        }
        lines.append("batch serverId=").append(str(batch.get("serverId")))
                .append(" events=").append(batchEvents.size())
                .append(" droppedEvents=").append(str(batch.get("droppedEvents")))
                .append(" gzip=").append(gzip)
                .append(" -> ack pendingActions=").append(actions.size())
                .append(ack.has("update") ? " update=" + str(ack.getAsJsonObject("update").get("version")) : "");
        out.println(lines);
        respond(ex, 200, ack.toString());
    }

    private void onResults(HttpExchange ex, JsonElement body) throws IOException {
        if (!body.isJsonArray()) {
            respond(ex, 400, "{\"error\":\"results must be an array\"}");
            return;
        }
        for (JsonElement e : body.getAsJsonArray()) {
            if (!e.isJsonObject()) {
                continue;
            }
            JsonObject r = e.getAsJsonObject();
            synchronized (this) { results.add(r); }
            out.println("result " + str(r.get("actionId")) + " status=" + str(r.get("status"))
                    + (r.has("errorMessage") ? " errorMessage=" + str(r.get("errorMessage")) : ""));
        }
        respond(ex, 200, "{}");
    }

    static void respond(HttpExchange ex, int status, String json) throws IOException {
        if (json == null) {
            ex.sendResponseHeaders(status, -1);
            return;
        }
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
    }

    static ExecutorService daemonPool(String name) {
        return Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, name);
            t.setDaemon(true);
            return t;
        });
    }

    static String str(JsonElement e) {
        if (e == null || e.isJsonNull()) {
            return "-";
        }
        return oneLine(e.isJsonPrimitive() ? e.getAsString() : e.toString());
    }

    static String oneLine(String s) {
        return s.replace('\n', ' ').replace('\r', ' ');
    }

    /** {@code --port N --key K [--discord-port P --keystore F --storepass X]}; stdin: one JSON object a line. */
    public static void main(String[] args) throws Exception {
        int port = 8765;
        int discordPort = -1;
        String key = "dev-key";
        String keystore = null;
        String storepass = "changeit";
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--port" -> port = Integer.parseInt(args[i + 1]);
                case "--key" -> key = args[i + 1];
                case "--discord-port" -> discordPort = Integer.parseInt(args[i + 1]);
                case "--keystore" -> keystore = args[i + 1];
                case "--storepass" -> storepass = args[i + 1];
                default -> throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        IngestionStandIn ingest = new IngestionStandIn(port, key, System.out);
        System.out.println("ingestion stand-in on " + ingest.url() + " (X-API-Key " + key + ")");
        if (discordPort >= 0 || keystore != null) {
            if (keystore == null) {
                throw new IllegalArgumentException("--keystore is required for the Discord stand-in");
            }
            DiscordWebhookStandIn discord = new DiscordWebhookStandIn(Math.max(discordPort, 0),
                    Path.of(keystore), storepass.toCharArray(), System.out);
            System.out.println("discord webhook stand-in on https://discord.com:" + discord.port()
                    + "/api/webhooks/1/x");
        }
        BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = stdin.readLine()) != null; ) {
            if (line.isBlank()) {
                continue;
            }
            try {
                JsonElement item = JsonParser.parseString(line);
                if (!item.isJsonObject()) {
                    throw new IllegalArgumentException("not a JSON object");
                }
                ingest.offer(item.getAsJsonObject());
            } catch (RuntimeException e) {
                System.out.println("error: bad line ignored (" + oneLine(String.valueOf(e.getMessage())) + ")");
            }
        }
        new CountDownLatch(1).await(); // keep serving after EOF; Ctrl-C ends it
    }
}
