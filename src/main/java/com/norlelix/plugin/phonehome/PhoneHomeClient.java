package com.norlelix.plugin.phonehome;

import com.norlelix.libs.gson.Gson;
import com.norlelix.libs.gson.JsonArray;
import com.norlelix.libs.gson.JsonElement;
import com.norlelix.libs.gson.JsonObject;
import com.norlelix.libs.gson.JsonParser;
import com.norlelix.plugin.PluginSettings;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.LongAdder;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPOutputStream;

/**
 * Client phone-home : file bornee en memoire + batching periodique vers le
 * service d'ingestion, avec procedure de repli.
 *
 * <p>Garanties :</p>
 * <ul>
 *   <li>File bornee ({@code queue.capacity}) : au-dela, les nouveaux
 *       evenements sont ecartes.
 *       Le nombre d'ecartes est signale au serveur dans {@code droppedEvents}.</li>
 *   <li>Thread de flush single-thread en daemon : on ne partage aucun thread
 *       avec le tick serveur.</li>
 *   <li>Reseau entierement asynchrone ({@code HttpClient.sendAsync}) : un
 *       tick serveur ne bloque JAMAIS sur du reseau.</li>
 *   <li>Circuit-breaker : backoff exponentiel des le premier echec, avec gigue
 *       et plafond a 5 min ; le circuit est signale ouvert a partir de
 *       {@value #CIRCUIT_OPEN_THRESHOLD} echecs consecutifs.
 *       Pendant le backoff la file continue de se remplir (ecartement si
 *       saturee) puis se vide une fois le service revenu.</li>
 *   <li>Un rejet 401/403 est traite comme un echec, avec un message
 *       signalant la cle d'API.</li>
 *   <li>Fermeture : flush synchrone borne du reliquat, puis arret propre de
 *       l'executeur.</li>
 * </ul>
 */
public final class PhoneHomeClient implements AutoCloseable {

    /** Seuil d'echecs consecutifs a partir duquel le circuit est signale ouvert. */
    private static final int CIRCUIT_OPEN_THRESHOLD = 5;
    /** Base du backoff exponentiel. */
    private static final long BASE_BACKOFF_MILLIS = 2_000L;
    /** Plafond du backoff (5 minutes). */
    private static final long MAX_BACKOFF_MILLIS = TimeUnit.MINUTES.toMillis(5);
    private static final Duration REQUEST_TIMEOUT = Duration.ofSeconds(10);
    private static final Duration SHUTDOWN_FLUSH_TIMEOUT = Duration.ofSeconds(5);

    /** File bornee des resultats d'action a accuser. */
    private static final int RESULT_QUEUE_CAPACITY = 256;
    /** Nombre maximal d'accuses embarques dans un POST /action-results. */
    private static final int MAX_RESULTS_PER_POST = 100;

    private final Logger logger;
    private final PluginSettings settings;
    private final String pluginVersion;
    private final String minecraftVersion;

    private final ArrayBlockingQueue<JsonObject> queue;
    /** Resultats d'action en attente d'accuse vers {@code /action-results}. Remplie
     *  via {@link #enqueueActionResult}, videe par les flush periodiques et finaux. */
    private final ArrayBlockingQueue<JsonObject> resultQueue;
    private final LongAdder dropped = new LongAdder();
    private final LongAdder sentEvents = new LongAdder();
    private final AtomicInteger consecutiveFailures = new AtomicInteger();
    /** Instant (epoch ms) avant lequel aucun nouveau batch ne doit etre tente. */
    private final AtomicLong retryAtMillis = new AtomicLong(0L);
    private final AtomicBoolean flushInFlight = new AtomicBoolean(false);
    /** Controle le flush des accuses d'action (independant de {@link #flushInFlight}). */
    private final AtomicBoolean resultsInFlight = new AtomicBoolean(false);
    private final AtomicBoolean closed = new AtomicBoolean(false);

    private final Gson gson = new Gson();
    private final HttpClient http;
    private final ScheduledExecutorService executor;

    /** Rappelé sur chaque action à exécuter renvoyée dans un ACK. */
    private volatile Consumer<JsonObject> actionHandler = a -> {};
    /** Rappelé quand l'ACK contient un bloc {@code update}. */
    private volatile Consumer<JsonObject> updateHandler = u -> {};

    public PhoneHomeClient(Logger logger, PluginSettings settings, String pluginVersion, String minecraftVersion) {
        this.logger = logger;
        this.settings = settings;
        this.pluginVersion = pluginVersion;
        this.minecraftVersion = minecraftVersion;
        // settings.queueCapacity() must be at least 1, otherwise ArrayBlockingQueue throws
        // IllegalArgumentException here. The capacity is fixed for the life of the client.
        this.queue = new ArrayBlockingQueue<>(settings.queueCapacity());
        this.resultQueue = new ArrayBlockingQueue<>(RESULT_QUEUE_CAPACITY);

        ThreadFactory factory = runnable -> {
            Thread thread = new Thread(runnable, "norlelix-phonehome");
            // As a daemon, this thread never keeps the JVM alive, so queued events are only
            // delivered if close() is called.
            thread.setDaemon(true);
            return thread;
        };
        this.executor = Executors.newSingleThreadScheduledExecutor(factory);
        // The HTTP client runs its asynchronous work on the same single-thread executor. Response
        // callbacks, onSuccess, onFailure and both handlers therefore run one at a time on that
        // thread, never on the server tick. Redirects are not followed, so a 3xx response is
        // treated as a plain HTTP failure.
        this.http = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(5))
                .followRedirects(HttpClient.Redirect.NEVER)
                .executor(executor)
                .build();
    }

    /** Demarre le cycle de flush periodique. */
    public void start() {
        long interval = settings.batchIntervalSeconds();
        // With a fixed delay, the next run is timed from the end of the previous one. Since flush
        // returns before the response arrives, a slow response makes later runs skip through
        // flushInFlight. batchIntervalSeconds must be greater than 0, and each call to start adds
        // another schedule.
        executor.scheduleWithFixedDelay(this::flushSafely, interval, interval, TimeUnit.SECONDS);
        logger.info("Phone-home actif (intervalle " + interval + " s, batch max "
                + settings.maxBatchSize() + ", file " + settings.queueCapacity() + ").");
    }

    /**
     * Branche le canal de commandes distantes : chaque action reçue dans
     * l'ACK d'un batch est passée à ce gestionnaire (donc sur l'executor de
     * phone-home, jamais au tick).
     */
    public void setActionHandler(Consumer<JsonObject> handler) {
        this.actionHandler = handler != null ? handler : a -> {};
    }

    /**
     * Branche le bloc {@code update} de l'ACK : le mécanisme de mise à jour
     * réutilise les POST déjà émis (aucun nouvel appel sortant). Reçu sur le
     * thread de flush.
     */
    public void setUpdateHandler(Consumer<JsonObject> handler) {
        this.updateHandler = handler != null ? handler : u -> {};
    }

    /** Enfile un evenement. Thread-safe, non bloquant, ne leve jamais. */
    public void enqueue(JsonObject event) {
        // After close, events are ignored and are not counted in droppedEvents.
        if (closed.get()) {
            return;
        }
        if (!queue.offer(event)) {
            dropped.increment();
        }
    }

    /**
     * Enfile un resultat d'execution d'action a accuser vers
     * {@code /action-results}. Thread-safe, non bloquant ; si la file est
     * saturee le resultat est ecarte silencieusement.
     */
    public void enqueueActionResult(JsonObject result) {
        // A null result is ignored. A result refused by a full queue is lost without being
        // counted.
        if (!closed.get() && result != null) {
            resultQueue.offer(result);
        }
    }

    /** Evenements actuellement en file (metrique interne). */
    public int queuedCount() {
        return queue.size();
    }

    public long droppedCount() {
        return dropped.sum();
    }

    public long sentCount() {
        return sentEvents.sum();
    }

    public boolean isCircuitOpen() {
        // This is true as soon as any retry delay is pending. That starts from the first failure,
        // not only after CIRCUIT_OPEN_THRESHOLD failures.
        return System.currentTimeMillis() < retryAtMillis.get();
    }

    private void flushSafely() {
        try {
            flush(false);
        } catch (Exception e) {
            // Last-resort : le scheduler se tairait sinon sans trace.
            logger.log(Level.WARNING, "Erreur inattendue du phone-home (ignoree)", e);
        }
        // This is a separate try so that a failure in the event flush does not stop action results
        // from being sent in the same cycle.
        try {
            flushActionResults();
        } catch (Exception e) {
            logger.log(Level.WARNING, "Erreur inattendue de l'accuse d'actions (ignoree)", e);
        }
    }

    /**
     * Envoie un lot d'accuses d'action vers {@code <ingestUri>/action-results}.
     * Asynchrone, jamais sur le thread du tick. Respecte le circuit ouvert. En
     * cas d'echec le lot est remis en file pour le prochain cycle. Retourne la requete
     * en vol, ou null si rien n'est envoye.
     */
    private CompletableFuture<?> flushActionResults() {
        // This only reads the shared retry delay. A failed results POST neither extends it nor
        // counts towards consecutiveFailures.
        if (System.currentTimeMillis() < retryAtMillis.get()) {
            return null;
        }
        // At most one results POST is outstanding. The flag is cleared on every path: here when
        // there is nothing to send, otherwise in the completion callback.
        if (!resultsInFlight.compareAndSet(false, true)) {
            return null;
        }
        List<JsonObject> results = new ArrayList<>(MAX_RESULTS_PER_POST);
        resultQueue.drainTo(results, MAX_RESULTS_PER_POST);
        if (results.isEmpty()) {
            resultsInFlight.set(false);
            return null;
        }

        JsonArray payload = new JsonArray(results.size());
        for (JsonObject result : results) {
            payload.add(result);
        }
        byte[] body = gson.toJson(payload).getBytes(StandardCharsets.UTF_8);
        URI uri = URI.create(settings.ingestUri().toString() + "/action-results");
        HttpRequest request = HttpRequest.newBuilder(uri)
                .timeout(REQUEST_TIMEOUT)
                .header("Content-Type", "application/json")
                .header("X-API-Key", settings.apiKey())
                .header("User-Agent", "Norlelix-Plugin/" + pluginVersion)
                .POST(HttpRequest.BodyPublishers.ofByteArray(body))
                .build();

        return http.sendAsync(request, HttpResponse.BodyHandlers.ofString()).whenComplete((response, error) -> {
            try {
                boolean ok = error == null
                        && response.statusCode() >= 200 && response.statusCode() < 300;
                if (!ok) {
                    // Re-enfile : l'accuse n'a pas ete emis, nouvel essai au prochain cycle.
                    for (JsonObject result : results) {
                        // Re-offered results go behind those queued meanwhile. Any that no longer
                        // fit are lost without being counted.
                        resultQueue.offer(result);
                    }
                    if (settings.debug()) {
                        logger.warning("Accuses d'actions non envoyes ("
                                + (error != null ? rootMessage(error) : "HTTP " + response.statusCode())
                                + "), nouvel essai au prochain cycle.");
                    }
                } else if (settings.debug()) {
                    logger.info(results.size() + " accuse(s) d'action envoye(s).");
                }
            } finally {
                resultsInFlight.set(false);
            }
        });
    }

    /**
     * Vide un lot (max {@code batchSize} evenements).
     *
     * @param sync true a la fermeture : attend la reponse, au plus
     *             {@code SHUTDOWN_FLUSH_TIMEOUT}.
     */
    private void flush(boolean sync) {
        if (System.currentTimeMillis() < retryAtMillis.get()) {
            return; // Circuit ouvert : on laisse le service souffler.
        }
        if (!flushInFlight.compareAndSet(false, true)) {
            return; // Un flush async precedent n'est pas encore termine.
        }

        List<JsonObject> events = new ArrayList<>(settings.maxBatchSize());
        // At most maxBatchSize events are sent per cycle, and the rest wait for the next run.
        // Example: 5 000 queued, batch size 500 and a 30 s interval give ten cycles, about 300 s
        // to drain with no new events.
        queue.drainTo(events, settings.maxBatchSize());
        if (events.isEmpty()) {
            flushInFlight.set(false);
            return;
        }

        // The dropped counter is taken for this batch and given back if the batch is not accepted.
        // droppedCount() therefore reports drops not carried by a batch in flight or accepted.
        long droppedEvents = dropped.sumThenReset();
        byte[] body;
        try {
            body = encodeBatch(events, droppedEvents);
        } catch (IOException e) {
            // Ne devrait pas arriver (ByteArrayOutputStream) ; on remet le lot.
            flushInFlight.set(false);
            dropped.add(droppedEvents);
            requeue(events);
            logger.warning("Serialisation du batch impossible: " + e.getMessage());
            return;
        }

        HttpRequest.Builder request = HttpRequest.newBuilder(settings.ingestUri())
                .timeout(REQUEST_TIMEOUT)
                .header("Content-Type", "application/json")
                .header("X-API-Key", settings.apiKey())
                .header("User-Agent", "Norlelix-Plugin/" + pluginVersion)
                .POST(HttpRequest.BodyPublishers.ofByteArray(body));
        // This header must match the body from encodeBatch, which compresses under the same
        // setting.
        if (settings.compression()) {
            request.header("Content-Encoding", "gzip");
        }

        CompletableFuture<HttpResponse<String>> future = http.sendAsync(
                request.build(), HttpResponse.BodyHandlers.ofString())
                .whenComplete((response, error) -> {
                    try {
                        if (error != null) {
                            onFailure(events, droppedEvents, "reseau: " + rootMessage(error));
                        } else if (response.statusCode() >= 200 && response.statusCode() < 300) {
                            onSuccess(events.size(), response.body());
                        } else if (response.statusCode() == 401 || response.statusCode() == 403) {
                            onFailure(events, droppedEvents, "authentification refusee (HTTP "
                                    + response.statusCode() + "), verifiez api.key");
                        } else {
                            onFailure(events, droppedEvents, "HTTP " + response.statusCode());
                        }
                    } finally {
                        flushInFlight.set(false);
                    }
                });

        if (sync) {
            awaitBounded(future);
        }
    }

    /** Attend une requete au plus {@code SHUTDOWN_FLUSH_TIMEOUT} (fermeture). */
    private static void awaitBounded(CompletableFuture<?> future) {
        try {
            // On timeout the request keeps running. Its callback still requeues or counts what it
            // sent when it completes.
            future.get(SHUTDOWN_FLUSH_TIMEOUT.toMillis(), TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            // Timeout / echec deja traite dans le whenComplete.
        }
    }

    private byte[] encodeBatch(List<JsonObject> events, long droppedEvents) throws IOException {
        JsonObject batch = new JsonObject();
        // Each attempt gets a new batchId and sentAt. A requeued event keeps its eventId, which is
        // what stays the same across retries.
        batch.addProperty("batchId", UUID.randomUUID().toString());
        batch.addProperty("serverId", settings.serverId());
        batch.addProperty("pluginVersion", pluginVersion);
        if (minecraftVersion != null && !minecraftVersion.isBlank()) {
            batch.addProperty("minecraftVersion", minecraftVersion);
        }
        batch.addProperty("sentAt", DateTimeFormatter.ISO_INSTANT.format(Instant.now()));

        JsonArray array = new JsonArray(events.size());
        for (JsonObject event : events) {
            array.add(event);
        }
        batch.add("events", array);
        batch.addProperty("droppedEvents", droppedEvents);

        byte[] json = gson.toJson(batch).getBytes(StandardCharsets.UTF_8);
        if (!settings.compression()) {
            return json;
        }
        // The initial buffer is a quarter of the JSON size, at least 64 bytes. A 10 000-byte
        // payload starts at 2 500 bytes, and the stream grows if needed.
        ByteArrayOutputStream buffer = new ByteArrayOutputStream(Math.max(64, json.length / 4));
        try (GZIPOutputStream gzip = new GZIPOutputStream(buffer)) {
            gzip.write(json);
        }
        return buffer.toByteArray();
    }

    private void onSuccess(int count, String responseBody) {
        // A single success clears both the failure count and the retry delay.
        consecutiveFailures.set(0);
        retryAtMillis.set(0L);
        sentEvents.add(count);
        if (settings.debug()) {
            logger.info("Batch envoye (" + count + " events).");
        }
        // The ACK is read only after the batch is counted as sent, so an unreadable ACK never
        // causes a resend.
        handleAck(responseBody);
    }

    /**
     * Lit l'ACK du service d'ingestion : le bloc {@code update} et les actions
     * en attente. Les champs inconnus sont ignorés → compatible en avant.
     */
    private void handleAck(String responseBody) {
        if (responseBody == null || responseBody.isBlank()) {
            return;
        }
        final JsonObject ack;
        try {
            JsonElement parsed = JsonParser.parseString(responseBody);
            if (!parsed.isJsonObject()) {
                return;
            }
            ack = parsed.getAsJsonObject();
        } catch (RuntimeException e) {
            if (settings.debug()) {
                logger.warning("ACK illisible (ignore): " + e.getMessage());
            }
            return;
        }
        // The update block is handled before the actions. Each has its own catch, so a failure in
        // one does not skip the other.
        handleUpdate(ack);
        handlePendingActions(ack);
    }

    /** Extrait le bloc {@code update} de l'ACK et le transmet au gestionnaire branché. */
    private void handleUpdate(JsonObject ack) {
        try {
            if (ack.has("update") && ack.get("update").isJsonObject()) {
                this.updateHandler.accept(ack.getAsJsonObject("update"));
            }
        } catch (RuntimeException e) {
            if (settings.debug()) {
                logger.warning("Bloc update illisible (ignore): " + e.getMessage());
            }
        }
    }

    /** Extrait le tableau {@code pendingActions} de l'ACK et l'achemine au gestionnaire. */
    private void handlePendingActions(JsonObject ack) {
        try {
            if (ack.has("pendingActions") && ack.get("pendingActions").isJsonArray()) {
                JsonArray actions = ack.getAsJsonArray("pendingActions");
                // An exception from the handler ends this loop, so later actions in the same ACK
                // are not handed on.
                for (JsonElement element : actions) {
                    if (element.isJsonObject()) {
                        this.actionHandler.accept(element.getAsJsonObject());
                    }
                }
            }
        } catch (RuntimeException e) {
            if (settings.debug()) {
                logger.warning("ACK illisible (ignore): " + e.getMessage());
            }
        }
    }

    private void onFailure(List<JsonObject> events, long droppedEvents, String reason) {
        dropped.add(droppedEvents);
        requeue(events);
        int failures = consecutiveFailures.incrementAndGet();
        long backoff = Math.min(MAX_BACKOFF_MILLIS,
                BASE_BACKOFF_MILLIS * (1L << Math.min(16, failures - 1)));
        // Gigue 0..25 %.
        long jitter = ThreadLocalRandom.current().nextLong(backoff / 4 + 1);
        retryAtMillis.set(System.currentTimeMillis() + backoff + jitter);

        // Outside debug mode, only the first and the CIRCUIT_OPEN_THRESHOLD-th consecutive failure
        // are logged.
        if (failures == 1 || failures == CIRCUIT_OPEN_THRESHOLD || settings.debug()) {
            String circuit = failures >= CIRCUIT_OPEN_THRESHOLD ? ", circuit ouvert" : "";
            logger.warning("Envoi du batch echoue (" + reason + "), nouvel essai dans ~"
                    + (backoff + jitter) / 1000 + " s" + circuit + " (echecs consecutifs: "
                    + failures + ").");
        }
    }

    /** Remet un lot non envoye en file (compte comme ecartes ceux qui n'y tiennent plus). */
    private void requeue(List<JsonObject> events) {
        for (JsonObject event : events) {
            // Requeued events go to the back, behind newer ones, so order is not kept. Those that
            // no longer fit count as dropped.
            if (!queue.offer(event)) {
                dropped.increment();
            }
        }
    }

    /** Message lisible : la cause racine d'une {@code CompletionException} si besoin. */
    public static String rootMessage(Throwable error) {
        Throwable cause = error;
        // The self-reference check stops the walk on a throwable that is its own cause. Example: a
        // CompletionException wrapping a ConnectException yields the ConnectException message.
        while (cause.getCause() != null && cause.getCause() != cause) {
            cause = cause.getCause();
        }
        String message = cause.getMessage();
        return message != null ? message : cause.getClass().getSimpleName();
    }

    /** Fermeture propre : flush synchrone borne du reliquat, arret de l'executeur. */
    @Override
    public void close() {
        // Only the first call runs the shutdown. From here on, closed also makes enqueue and
        // enqueueActionResult ignore new input.
        if (!closed.compareAndSet(false, true)) {
            return;
        }
        try {
            // On ignore le circuit ouvert : c'est le dernier effort de livraison.
            retryAtMillis.set(0L);
            // Only one batch of at most maxBatchSize is attempted. Events beyond that, or left
            // after a failure, stay in memory.
            flush(true);
            // Awaited like the last batch: the executor shut down below also runs the HTTP client,
            // which could not finish the POST after that.
            CompletableFuture<?> results = flushActionResults();
            if (results != null) {
                awaitBounded(results);
            }
        } finally {
            executor.shutdown();
            try {
                // In-flight work gets up to 2 s, then it is interrupted.
                if (!executor.awaitTermination(2, TimeUnit.SECONDS)) {
                    executor.shutdownNow();
                }
            } catch (InterruptedException e) {
                executor.shutdownNow();
                Thread.currentThread().interrupt();
            }
        }
    }
}
