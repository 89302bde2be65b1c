// Stand-in (not the real service) for Discord's webhook endpoint: HTTPS on 127.0.0.1,
// POST /api/webhooks/<id>/<token> with {"content": ...} answers 204.
package com.norlelix.standin.ingest;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class DiscordWebhookStandIn implements AutoCloseable {

    private final PrintStream out;
    private final HttpsServer server;
    private final ExecutorService pool;
    private final List<String> messages = new ArrayList<>();

    /** Serves TLS with the key pair in a PKCS12 keystore (certificate for discord.com). */
    public DiscordWebhookStandIn(int port, Path keystore, char[] password, PrintStream out)
            throws IOException, GeneralSecurityException {
        this.out = out != null ? out : new PrintStream(OutputStream.nullOutputStream());
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keystore)) {
            ks.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        this.server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        this.pool = IngestionStandIn.daemonPool("discord-standin");
        server.setExecutor(pool);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() { return server.getAddress().getPort(); }

    /** Contents received so far, in order. */
    public synchronized List<String> messages() { return List.copyOf(messages); }

    @Override
    public void close() {
        server.stop(0);
        pool.shutdownNow();
    }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            // Any id and token are accepted here, whereas Discord answers an unknown webhook or a
            // wrong token with an error.
            if (!"POST".equals(ex.getRequestMethod())
                    || !ex.getRequestURI().getPath().matches("/api/webhooks/[^/]+/[^/]+/?")) {
                IngestionStandIn.respond(ex, 404, "{\"message\":\"404: Not Found\",\"code\":0}");
                return;
            }
            String content;
            try {
                JsonElement body = JsonParser.parseString(
                        new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                JsonElement c = body.isJsonObject() ? body.getAsJsonObject().get("content") : null;
                content = c != null && c.isJsonPrimitive() ? c.getAsString() : null;
            } catch (RuntimeException e) {
                content = null;
            }
            if (content == null || content.isBlank()) {
                IngestionStandIn.respond(ex, 400, "{\"message\":\"Cannot send an empty message\",\"code\":50006}");
                return;
            }
            synchronized (this) { messages.add(content); }
            out.println("discord " + IngestionStandIn.oneLine(content));
            // The query string is never read, so ?wait=true still gets 204 here, whereas Discord
            // answers it with 200 and the created message.
            IngestionStandIn.respond(ex, 204, null);
        }
    }
}
