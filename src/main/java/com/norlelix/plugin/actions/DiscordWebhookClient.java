package com.norlelix.plugin.actions;

import com.norlelix.libs.gson.JsonObject;
import com.norlelix.plugin.phonehome.PhoneHomeClient;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BiConsumer;

/**
 * Envoi asynchrone d'un message vers le webhook Discord configure. Jamais sur le thread du tick.
 */
public final class DiscordWebhookClient implements AutoCloseable {

    private static final Duration REQUEST_TIMEOUT = Duration.ofSeconds(10);

    private final URI webhook; // null si non configure
    private final ExecutorService executor;
    private final HttpClient http;

    public DiscordWebhookClient(URI webhook) {
        this.webhook = webhook;
        // Daemon thread, so a pending send never keeps the JVM alive.
        this.executor = Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable, "norlelix-discord");
            thread.setDaemon(true);
            return thread;
        });
        // Redirects are not followed, so a 3xx answer is reported as a failure.
        this.http = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(5))
                .followRedirects(HttpClient.Redirect.NEVER)
                .executor(executor)
                .build();
    }

    public boolean isConfigured() {
        return webhook != null;
    }

    /**
     * POST {@code {"content": message}}. done recoit (true, null) sur une reponse 2xx (Discord
     * repond 204), sinon (false, raison courte).
     */
    public void send(String message, BiConsumer<Boolean, String> done) {
        JsonObject payload = new JsonObject();
        payload.addProperty("content", message);
        HttpRequest request = HttpRequest.newBuilder(webhook)
                .timeout(REQUEST_TIMEOUT)
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(payload.toString(), StandardCharsets.UTF_8))
                .build();
        http.sendAsync(request, HttpResponse.BodyHandlers.discarding()).whenComplete((response, error) -> {
            if (error != null) {
                done.accept(false, "reseau: " + PhoneHomeClient.rootMessage(error));
            } else if (response.statusCode() >= 200 && response.statusCode() < 300) {
                done.accept(true, null);
            } else {
                done.accept(false, "HTTP " + response.statusCode());
            }
        });
    }

    @Override
    public void close() {
        try {
            http.shutdownNow();
        } catch (RuntimeException ignored) {
            // Echec de fermeture du client ignore: l'executeur est arrete juste apres.
        }
        executor.shutdownNow();
    }
}
