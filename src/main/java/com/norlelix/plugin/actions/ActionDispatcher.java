/*
 * Receives cloud actions as JSON objects, screens them and runs the ones that pass on one of four
 * channels: console command, chat broadcast, Discord webhook or Citizens NPC spawn. handle wraps
 * dispatch, which checks the enabled flag, kind, expiry and idempotency key in that order. A
 * per-kind handler then applies its own checks and the rate limiter, remembers the key, records
 * "accepted" and hands the work to the server scheduler or the Discord client. Each finished
 * execution returns through recordResult, which queues the audit entry on a single daemon thread
 * and reports the outcome through resultSink; close drains that thread before closing Discord and
 * the idempotency store.
 */
package com.norlelix.plugin.actions;

import com.norlelix.libs.gson.JsonObject;
import com.norlelix.plugin.scheduler.PlatformScheduler;

import java.nio.file.Path;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Execution SECURISEE des actions recues du canal cloud.
 *
 * <ul>
 *   <li><b>Defaut sur</b> : {@code actions.enabled=false}. Tant que l'admin ne l'active pas
 *       EXPLICITEMENT, chaque action est rejetee (tracee).</li>
 *   <li><b>Allowlist stricte</b> ({@link CommandAllowlist}) + <b>deny-list dure non-P2W</b> :
 *       donner des objets, OP, ban, tempban, etc. sont refuses meme si cites dans l'allowlist.</li>
 *   <li><b>Plafond de frequence</b> global/minute et par-joueur/jour ({@link RateLimiter}).</li>
 *   <li><b>Idempotence</b> par {@code actionId/idempotencyKey} ({@link IdempotencyStore}) :
 *       un reessai ne re-execute pas.</li>
 *   <li><b>Expiration</b> : une action au-dela de son {@code expiresAt} est rejetee.</li>
 *   <li><b>Thread serveur</b> : commandes, broadcast et PNJ passent par
 *       {@link PlatformScheduler#runGlobal}; Discord passe par {@link DiscordWebhookClient}.</li>
 *   <li><b>Audit log</b> ({@link ActionAuditLog}) : received / accepted / rejected / skipped /
 *       expired / executed / failed.</li>
 * </ul>
 */
public final class ActionDispatcher implements AutoCloseable {

    /**
     * How long an idempotency key is kept when the action has no later expiry: 86,400,000 ms.
     */
    private static final long DEFAULT_REMEMBER_MILLIS = TimeUnit.DAYS.toMillis(1);

    private final Logger logger;
    private final PlatformScheduler scheduler;
    private final ActionSettings settings;
    private final CommandAllowlist allowlist;
    private final RateLimiter rateLimiter;
    private final IdempotencyStore idempotency;
    private final ActionAuditLog audit;
    private final DiscordWebhookClient discord;
    private final CitizensNpcAction citizens; // null si Citizens absent ou PNJ desactive
    /**
     * Single thread that serializes the audit writes made by recordResult; its daemon flag means
     * it never keeps the JVM alive.
     */
    private final ExecutorService ioExecutor;
    // Destination des accuses de resultat. Par defaut no-op tant qu'aucun consommateur n'est branche.
    private volatile Consumer<JsonObject> resultSink = r -> { };

    /**
     * Builds every collaborator from the actions section of the config, and places the audit and
     * idempotency files under the plugin data folder in actions/.
     */
    public ActionDispatcher(JavaPlugin plugin, PlatformScheduler scheduler, FileConfiguration config) {
        this.logger = plugin.getLogger();
        this.scheduler = scheduler;
        this.settings = ActionSettings.load(config);
        this.allowlist = new CommandAllowlist(settings.commandAllowlist());
        this.rateLimiter = new RateLimiter(settings.maxPerMinute(), settings.maxPerPlayerPerDay());

        Path dir = plugin.getDataFolder().toPath().resolve("actions");
        this.idempotency = new IdempotencyStore(dir.resolve("idempotency.log"), logger);
        this.audit = new ActionAuditLog(dir.resolve("audit.log"), logger, settings.auditLog());
        this.discord = new DiscordWebhookClient(settings.discordWebhook());

        // Executeur dedie a l'audit des resultats d'execution.
        ThreadFactory tf = r -> {
            Thread t = new Thread(r, "norlelix-actions-io");
            t.setDaemon(true);
            return t;
        };
        this.ioExecutor = Executors.newSingleThreadExecutor(tf);
        this.citizens = createCitizens(plugin);

        // This check only logs; the constructor still completes and each action is later judged by
        // dispatch as usual.
        if (settings.enabled() && allowlist.isEmpty() && settings.discordWebhook() == null
                && citizens == null) {
            logger.warning("Actions activees mais aucun canal disponible (allowlist de commandes "
                    + "vide, pas de webhook Discord, Citizens absent): toute action recue sera "
                    + "refusee proprement.");
        }
    }

    /** Cree le pont Citizens uniquement si le canal PNJ est active et Citizens present. */
    private CitizensNpcAction createCitizens(JavaPlugin plugin) {
        // With the NPC channel off, returning null makes handleNpc reject every npc action.
        if (!settings.npcEnabled()) {
            return null;
        }
        // The plugin manager is checked before the bridge is constructed, so the Citizens classes
        // are only touched when the plugin is installed.
        if (plugin.getServer().getPluginManager().getPlugin("Citizens") == null) {
            logger.info("PNJ actions: Citizens absent, canal PNJ desactive (degradation propre).");
            return null;
        }
        try {
            return new CitizensNpcAction();
        } catch (LinkageError e) {
            logger.warning("API Citizens incompatible, canal PNJ desactive: " + e.getMessage());
            return null;
        }
    }

    /**
     * Branche la destination des accuses de resultat. Un Consumer null remet le no-op.
     */
    public void setResultSink(Consumer<JsonObject> sink) {
        // The field is volatile, so a sink set here is seen by the server thread and the Discord
        // callback, which both reach emitResult.
        this.resultSink = (sink != null) ? sink : r -> { };
    }

    /** Point d'entree : une action malformee est ignoree proprement et tracee. */
    public void handle(JsonObject action) {
        // Any RuntimeException from dispatch or its collaborators is logged and the action
        // dropped, so one bad action never propagates to the caller.
        try {
            dispatch(action);
        } catch (RuntimeException e) {
            logger.warning("Action ignoree (erreur de traitement): " + e.getMessage());
        }
    }

    /**
     * Publie un accuse de resultat au backend. Best-effort : un echec ici n'altere ni
     * l'execution de l'action ni son audit local.
     */
    private void emitResult(String actionId, String status, String errorMessage) {
        // The "?" placeholder that dispatch assigns to a missing actionId is filtered here too, so
        // anonymous actions are audited but never reported.
        if (actionId == null || actionId.isEmpty() || "?".equals(actionId)) {
            return; // pas d'id => impossible de correler cote backend
        }
        try {
            JsonObject result = new JsonObject();
            result.addProperty("actionId", actionId);
            result.addProperty("status", status);
            // Only executed results carry a timestamp, as an ISO-8601 UTC instant.
            if ("executed".equals(status)) {
                result.addProperty("executedAt",
                        DateTimeFormatter.ISO_INSTANT.format(Instant.now()));
            }
            // Error text is capped at 500 characters: a 620-character message is sent as its first
            // 500.
            if (errorMessage != null && !errorMessage.isBlank()) {
                result.addProperty("errorMessage",
                        errorMessage.length() > 500 ? errorMessage.substring(0, 500) : errorMessage);
            }
            // Runs on whichever thread called emitResult; a RuntimeException from the sink is
            // swallowed below.
            resultSink.accept(result);
        } catch (RuntimeException e) {
            // Best-effort : un accuse non emis n'empeche pas l'execution/l'audit local.
            logger.fine("Accuse d'action non emis: " + e.getMessage());
        }
    }

    /**
     * Order matters: the enabled flag is tested first, so a disabled dispatcher records only the
     * rejection, and expiry and idempotency are checked before the kind switch, so no handler sees
     * a stale or repeated action.
     */
    private void dispatch(JsonObject action) {
        String actionId = getString(action, "actionId");
        // A missing id becomes "?" so audit lines stay readable; emitResult skips it.
        if (actionId == null) {
            actionId = "?";
        }

        // 1. Defaut sur : sans activation explicite, RIEN ne s'execute.
        if (!settings.enabled()) {
            audit.record(actionId, "rejected", "actions desactivees (actions.enabled=false)");
            emitResult(actionId, "rejected", "actions desactivees (actions.enabled=false)");
            if (settings.auditLog()) {
                logger.info("Action " + actionId + " ignoree: actions desactivees (defaut sur).");
            }
            return;
        }

        String kind = getString(action, "kind");
        String idempotencyKey = getString(action, "idempotencyKey");
        // Without an explicit key the actionId is used, so two sends with the same id run once; if
        // both are missing the key is "?".
        if (idempotencyKey == null || idempotencyKey.isEmpty()) {
            idempotencyKey = actionId;
        }
        if (kind == null || kind.isBlank()) {
            audit.record(actionId, "rejected", "kind manquant");
            emitResult(actionId, "rejected", "kind manquant");
            return;
        }
        // "received" is written only once a kind is known; disabled and kind-less actions get only
        // a "rejected" entry.
        audit.record(actionId, "received", "kind=" + kind);

        long now = System.currentTimeMillis();

        // 2. Expiration.
        long expiresAtMillis = parseInstantMillis(getString(action, "expiresAt"));
        // A missing or unparseable expiresAt yields 0, which turns this check off; otherwise the
        // action expires as soon as now is even 1 ms past expiresAt.
        if (expiresAtMillis > 0 && now > expiresAtMillis) {
            audit.record(actionId, "expired", "expiresAt depasse");
            emitResult(actionId, "expired", "expiresAt depasse");
            return;
        }

        // 3. Idempotence (anti double-execution par reessai).
        if (!idempotency.isNew(idempotencyKey)) {
            audit.record(actionId, "skipped", "deja execute (idempotence)");
            return;
        }

        // An absent or malformed UUID gives null, which substitute leaves untouched and which is
        // passed as is to the rate limiter.
        UUID target = parseUuid(getString(action, "targetPlayerUuid"));
        // The key is kept at least one day, longer if the action expires later: with expiresAt 0
        // and now = N it is N + 86,400,000; with expiresAt two days ahead it is expiresAt.
        long rememberUntil = Math.max(expiresAtMillis, now + DEFAULT_REMEMBER_MILLIS);

        // Several aliases map to the Discord and NPC channels; an unknown kind is rejected without
        // touching the rate limiter or the idempotency store.
        switch (kind.toLowerCase()) {
            case "dispatch_command" -> handleDispatchCommand(action, actionId, idempotencyKey,
                    target, rememberUntil, now);
            case "broadcast" -> handleBroadcast(action, actionId, idempotencyKey, target,
                    rememberUntil, now);
            case "discord_webhook", "discord", "announce" ->
                    handleDiscord(action, actionId, idempotencyKey, target, rememberUntil, now);
            case "spawn_npc", "npc" ->
                    handleNpc(action, actionId, idempotencyKey, target, rememberUntil, now);
            default -> {
                audit.record(actionId, "rejected", "kind inconnu: " + kind);
                emitResult(actionId, "rejected", "kind inconnu: " + kind);
            }
        }
    }

    // --- Canal commande -------------------------------------------------------------------

    private void handleDispatchCommand(JsonObject action, String actionId, String key,
            UUID target, long rememberUntil, long now) {
        String command = getString(action, "command");
        // The allowlist check runs before tryAcquire, so a refused command never reaches the rate
        // limiter; a null result also implies the command is non-blank.
        String reject = allowlist.reject(command);
        if (reject != null) {
            audit.record(actionId, "rejected", "commande refusee: " + reject);
            emitResult(actionId, "rejected", "commande refusee: " + reject);
            logger.warning("Action " + actionId + " refusee (non-P2W/allowlist): " + reject);
            return;
        }
        String limit = rateLimiter.tryAcquire(target, now);
        if (limit != null) {
            audit.record(actionId, "rejected", limit);
            emitResult(actionId, "rejected", limit);
            return;
        }
        // The key is remembered and "accepted" is written before scheduling, so a retry arriving
        // while the task is still queued is already skipped as a duplicate.
        idempotency.remember(key, rememberUntil);
        audit.record(actionId, "accepted", "dispatch_command");

        // Substitution happens inside the task, so the player name is looked up on the server
        // thread at the moment the command runs.
        scheduler.runGlobal(() -> {
            String error = runCommand(command, target);
            recordResult(actionId, "dispatch_command", error);
        });
    }

    /** Substitution {player} + Bukkit.dispatchCommand, sur le thread serveur. Null si OK. */
    private String runCommand(String template, UUID target) {
        try {
            String resolved = substitute(template, target);
            // The console sender runs the resolved command; a false return is reported as a
            // failure, not as an exception.
            boolean ok = Bukkit.dispatchCommand(Bukkit.getConsoleSender(), resolved);
            return ok ? null : "dispatchCommand a renvoye false";
        } catch (Throwable t) {
            return "exception: " + t.getClass().getSimpleName();
        }
    }

    /** Remplace {player}/%player% par le nom du joueur en ligne, sinon par son UUID; %uuid% par l'UUID. */
    private String substitute(String template, UUID target) {
        // Fast path: with no target, or with neither '%' nor '{' in the template, there is nothing
        // to replace.
        if (target == null || (template.indexOf('%') < 0 && template.indexOf('{') < 0)) {
            return template;
        }
        Player online = Bukkit.getPlayer(target);
        // An offline target is named by UUID: "kit {player}" becomes "kit " followed by the UUID
        // string.
        String name = online != null ? online.getName() : target.toString();
        return template.replace("%player%", name)
                .replace("{player}", name)
                .replace("%uuid%", target.toString());
    }

    // --- Canal broadcast ------------------------------------------------------------------

    private void handleBroadcast(JsonObject action, String actionId, String key, UUID target,
            long rememberUntil, long now) {
        String message = getString(action, "message");
        // Blank messages are rejected before the rate limiter is consulted.
        if (message == null || message.isBlank()) {
            audit.record(actionId, "rejected", "message vide");
            emitResult(actionId, "rejected", "message vide");
            return;
        }
        String limit = rateLimiter.tryAcquire(target, now);
        if (limit != null) {
            audit.record(actionId, "rejected", limit);
            emitResult(actionId, "rejected", limit);
            return;
        }
        idempotency.remember(key, rememberUntil);
        audit.record(actionId, "accepted", "broadcast");

        // Newlines are removed first, then '&' colour codes are translated, e.g. "&aHi" becomes
        // green "Hi"; this is done before scheduling so the task only broadcasts.
        final String text = ChatColor.translateAlternateColorCodes('&', sanitizeLine(message));
        scheduler.runGlobal(() -> {
            String error;
            try {
                Bukkit.broadcastMessage(text);
                error = null;
            } catch (Throwable t) {
                error = "exception: " + t.getClass().getSimpleName();
            }
            recordResult(actionId, "broadcast", error);
        });
    }

    // --- Canal Discord --------------------------------------------------------------------

    private void handleDiscord(JsonObject action, String actionId, String key, UUID target,
            long rememberUntil, long now) {
        // Without a configured webhook the message and the rate limiter are never looked at.
        if (!discord.isConfigured()) {
            audit.record(actionId, "rejected", "webhook Discord non configure");
            emitResult(actionId, "rejected", "webhook Discord non configure");
            return;
        }
        String message = getString(action, "message");
        if (message == null || message.isBlank()) {
            audit.record(actionId, "rejected", "message vide");
            emitResult(actionId, "rejected", "message vide");
            return;
        }
        String limit = rateLimiter.tryAcquire(target, now);
        if (limit != null) {
            audit.record(actionId, "rejected", limit);
            emitResult(actionId, "rejected", limit);
            return;
        }
        idempotency.remember(key, rememberUntil);
        audit.record(actionId, "accepted", "discord_webhook");
        // Envoi Discord asynchrone : le resultat est journalise a la fin de l'envoi.
        discord.send(sanitizeLine(message), (ok, err) -> recordResult(actionId, "discord_webhook",
                ok ? null : err));
    }

    // --- Canal PNJ Citizens ---------------------------------------------------------------

    private void handleNpc(JsonObject action, String actionId, String key, UUID target,
            long rememberUntil, long now) {
        if (citizens == null) {
            audit.record(actionId, "rejected", "Citizens absent ou canal PNJ desactive");
            emitResult(actionId, "rejected", "Citizens absent ou canal PNJ desactive");
            return;
        }
        String world = getString(action, "world");
        String name = getString(action, "npcName");
        String type = getString(action, "npcType");
        // Missing or non-numeric coordinates silently become 0; only the world name is required,
        // and a null name or type is defaulted by CitizensNpcAction.
        double x = getDouble(action, "x");
        double y = getDouble(action, "y");
        double z = getDouble(action, "z");
        if (world == null || world.isBlank()) {
            audit.record(actionId, "rejected", "monde manquant pour spawn_npc");
            emitResult(actionId, "rejected", "monde manquant pour spawn_npc");
            return;
        }
        String limit = rateLimiter.tryAcquire(target, now);
        if (limit != null) {
            audit.record(actionId, "rejected", limit);
            emitResult(actionId, "rejected", limit);
            return;
        }
        idempotency.remember(key, rememberUntil);
        audit.record(actionId, "accepted", "spawn_npc");

        // Citizens must be called on the global server thread, which runGlobal provides; spawn's
        // null-or-message result feeds recordResult directly.
        scheduler.runGlobal(() -> {
            String error = citizens.spawn(world, x, y, z, name, type);
            recordResult(actionId, "spawn_npc", error);
        });
    }

    /** Journalise le resultat d'execution d'une action (peut etre appele depuis le thread serveur). */
    private void recordResult(String actionId, String channel, String error) {
        final boolean ok = error == null;
        // May run on the server thread or in the Discord send callback. The audit write is handed
        // to ioExecutor, or written here once close() has shut it, while emitResult and logging
        // run on the calling thread.
        Runnable auditWrite = () -> audit.record(actionId, ok ? "executed" : "failed",
                channel + (ok ? " ok" : ": " + error));
        try {
            ioExecutor.execute(auditWrite);
        } catch (RejectedExecutionException e) {
            auditWrite.run();
        }
        // Remontee du resultat au backend.
        emitResult(actionId, ok ? "executed" : "failed", ok ? null : channel + ": " + error);
        // Failures are logged whatever the audit-log setting; successes only when it is on.
        if (!ok) {
            logger.warning("Action " + actionId + " (" + channel + ") echec: " + error);
        } else if (settings.auditLog()) {
            logger.info("Action " + actionId + " (" + channel + ") executee.");
        }
    }

    /**
     * One-line status summary; when disabled it reports nothing about channels or limits.
     */
    public String describe() {
        if (!settings.enabled()) {
            return "Actions: DESACTIVEES (defaut sur, relance auto OFF).";
        }
        return "Actions: ACTIVEES, allowlist=" + allowlist.size() + " cmd, Discord="
                + (discord.isConfigured() ? "oui" : "non") + ", PNJ="
                + (citizens != null ? "oui" : "non") + ", plafonds=" + settings.maxPerMinute()
                + "/min & " + settings.maxPerPlayerPerDay() + "/joueur/jour.";
    }

    @Override
    public void close() {
        // Stops accepting audit writes, waits up to 2 seconds for queued ones, then interrupts the
        // thread; later recordResult calls write inline.
        ioExecutor.shutdown();
        try {
            if (!ioExecutor.awaitTermination(2, TimeUnit.SECONDS)) {
                ioExecutor.shutdownNow();
            }
        } catch (InterruptedException e) {
            ioExecutor.shutdownNow();
            // Restores the interrupt flag that catching the exception cleared.
            Thread.currentThread().interrupt();
        }
        // Discord and the idempotency store are closed only after the audit queue has been
        // drained.
        discord.close();
        idempotency.pruneAndCompact();
    }

    // --- Helpers JSON ---------------------------------------------------------------------

    private static String getString(JsonObject obj, String field) {
        // Objects, arrays and JSON null count as missing; strings are trimmed, so "  " becomes "".
        if (obj == null || !obj.has(field) || !obj.get(field).isJsonPrimitive()) {
            return null;
        }
        String v = obj.get(field).getAsString();
        return v == null ? null : v.trim();
    }

    private static double getDouble(JsonObject obj, String field) {
        try {
            if (obj == null || !obj.has(field) || !obj.get(field).isJsonPrimitive()) {
                return 0;
            }
            // Numbers and numeric strings are read; anything else falls back to 0 instead of
            // failing.
            return obj.get(field).getAsDouble();
        } catch (NumberFormatException | UnsupportedOperationException e) {
            return 0;
        }
    }

    /**
     * A malformed UUID maps to null instead of throwing.
     */
    private static UUID parseUuid(String raw) {
        if (raw == null || raw.isEmpty()) {
            return null;
        }
        try {
            return UUID.fromString(raw);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Expects an ISO-8601 instant ending in Z; anything else returns 0, which dispatch treats as
     * no expiry.
     */
    private static long parseInstantMillis(String raw) {
        if (raw == null || raw.isEmpty()) {
            return 0;
        }
        try {
            return Instant.parse(raw).toEpochMilli();
        } catch (DateTimeParseException e) {
            return 0;
        }
    }

    /**
     * Applied to broadcast and Discord messages only; command text is screened for newlines by
     * CommandAllowlist instead.
     */
    private static String sanitizeLine(String value) {
        // Pas de saut de ligne dans un message diffuse (limite l'injection multiligne).
        return value.replace('\n', ' ').replace('\r', ' ');
    }
}
