package com.norlelix.plugin.phonehome;

import com.norlelix.libs.gson.JsonObject;

import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.UUID;

/**
 * Fabriques d'evenements phone-home. Chaque methode construit un objet
 * {@link JsonObject} au format attendu par le service d'ingestion
 * (eventId / occurredAt / type / playerUuid ...).
 */
public final class EventFactory {

    private EventFactory() {}

    /**
     * Plafonds des valeurs de sante : une valeur hors borne est tronquee
     * plutot qu'envoyee telle quelle.
     */
    public static final class ServerHealth {
        /** MSPT max (millisecondes). */
        public static final double MAX_MSPT = 60_000d;
        /** RAM max (Mo) = 1 TB. */
        public static final double MAX_RAM_MB = 1_048_576d;

        private ServerHealth() {}
    }

    /**
     * Every event gets a fresh random eventId. occurredAt is taken when the object is built, not
     * when it is queued or sent, and ISO_INSTANT renders it in UTC with a trailing Z.
     */
    private static JsonObject base(String type) {
        JsonObject event = new JsonObject();
        event.addProperty("eventId", UUID.randomUUID().toString());
        event.addProperty("occurredAt", DateTimeFormatter.ISO_INSTANT.format(Instant.now()));
        event.addProperty("type", type);
        return event;
    }

    /**
     * The player must not be null: toString on a null UUID throws NullPointerException before
     * anything is returned.
     */
    private static JsonObject playerBase(String type, UUID playerUuid) {
        JsonObject event = base(type);
        event.addProperty("playerUuid", playerUuid.toString());
        return event;
    }

    /**
     * A null world leaves the field out of the event.
     */
    public static JsonObject sessionStart(UUID player, String world) {
        JsonObject event = playerBase("session_start", player);
        if (world != null) {
            event.addProperty("world", world);
        }
        return event;
    }

    public static JsonObject sessionEnd(UUID player, long durationSeconds, String world) {
        JsonObject event = playerBase("session_end", player);
        // A negative duration is sent as 0; positive values pass unchanged.
        event.addProperty("durationSeconds", Math.max(0L, durationSeconds));
        if (world != null) {
            event.addProperty("world", world);
        }
        return event;
    }

    /**
     * Unlike world in the other factories, milestone is added without a null check.
     */
    public static JsonObject firstMilestone(UUID player, String milestone) {
        JsonObject event = playerBase("first_milestone", player);
        event.addProperty("milestone", milestone);
        return event;
    }

    public static JsonObject block(UUID player, boolean placed, String material, String world, long count) {
        JsonObject event = playerBase(placed ? "block_place" : "block_break", player);
        if (material != null) {
            event.addProperty("material", material);
        }
        if (world != null) {
            event.addProperty("world", world);
        }
        // The count is at least 1, so 0 or -5 is sent as 1.
        event.addProperty("count", Math.max(1L, count));
        return event;
    }

    public static JsonObject chatMessage(UUID player, int messageLength, int mentionCount) {
        JsonObject event = playerBase("chat_message", player);
        // Negative lengths and counts are sent as 0; there is no upper bound.
        event.addProperty("messageLength", Math.max(0, messageLength));
        event.addProperty("mentionCount", Math.max(0, mentionCount));
        return event;
    }

    public static JsonObject socialProximity(UUID player, UUID other, long durationSeconds) {
        JsonObject event = playerBase("social_proximity", player);
        // other must not be null, for the same reason as the player UUID.
        event.addProperty("otherPlayerUuid", other.toString());
        event.addProperty("durationSeconds", Math.max(0L, durationSeconds));
        return event;
    }

    public static JsonObject playerDeath(UUID player, boolean pvp, String cause) {
        JsonObject event = playerBase("player_death", player);
        // isPvp is always present; only cause is optional.
        event.addProperty("isPvp", pvp);
        if (cause != null) {
            event.addProperty("cause", cause);
        }
        return event;
    }

    public static JsonObject advancement(UUID player, String advancementKey) {
        JsonObject event = playerBase("advancement", player);
        event.addProperty("advancementKey", advancementKey);
        return event;
    }

    public static JsonObject rankUp(UUID player, String fromRank, String toRank) {
        JsonObject event = playerBase("rank_up", player);
        if (fromRank != null) {
            event.addProperty("fromRank", fromRank);
        }
        // toRank is added without a check, while a null fromRank is left out.
        event.addProperty("toRank", toRank);
        return event;
    }

    public static JsonObject balanceSnapshot(UUID player, double balance) {
        JsonObject event = playerBase("balance_snapshot", player);
        // The balance is sent as given, with no bound or sign check.
        event.addProperty("balance", balance);
        return event;
    }

    public static JsonObject vote(UUID player, String serviceName) {
        JsonObject event = playerBase("vote", player);
        event.addProperty("serviceName", serviceName);
        return event;
    }

    /** Marqueur analytics manuel (/mmark) : auteur et label, sans joueur. */
    public static JsonObject marker(String author, String label) {
        JsonObject event = base("marker");
        event.addProperty("author", author);
        event.addProperty("label", label);
        return event;
    }

    public static JsonObject serverHeartbeat(double tps, int onlinePlayers) {
        // Only tps and onlinePlayers are sent; all three advanced metrics are left out of the
        // JSON.
        return serverHeartbeat(tps, onlinePlayers, null, null, null);
    }

    /**
     * Battement de sante serveur etendu (TPS + joueurs en ligne), avec des
     * metriques avancees OPTIONNELLES. Une metrique non mesuree doit etre
     * {@code null} : elle n'est alors pas emise. Les valeurs sont bornees ici
     * (MSPT 60 000 ms, CPU 100 %, RAM 1 TB).
     *
     * @param tps           ticks par seconde
     * @param onlinePlayers joueurs en ligne
     * @param msptAvg       MSPT moyen, en millisecondes (optionnel)
     * @param cpuPercent    charge CPU, en pourcents 0..100 (optionnel)
     * @param ramUsedMb     RAM utilisee, en mega-octets (optionnel)
     */
    public static JsonObject serverHeartbeat(double tps, int onlinePlayers,
                                             Double msptAvg, Double cpuPercent, Double ramUsedMb) {
        JsonObject event = base("server_heartbeat");
        // Borne defensive : NaN/infini remplace par 20, sinon TPS borne a [0..20].
        event.addProperty("tps", Double.isFinite(tps) ? clamp(tps, 0.0d, 20.0d) : 20.0d);
        // A negative player count is sent as 0; there is no upper bound.
        event.addProperty("onlinePlayers", Math.max(0, onlinePlayers));
        putBounded(event, "msptAvg", msptAvg, ServerHealth.MAX_MSPT);
        putBounded(event, "cpuPercent", cpuPercent, 100.0d);
        putBounded(event, "ramUsedMb", ramUsedMb, ServerHealth.MAX_RAM_MB);
        return event;
    }

    /**
     * Ajoute une metrique optionnelle uniquement si elle a ete mesuree (non null et
     * finie), bornee dans [0..max]. Une valeur absente n'emet pas le champ JSON.
     */
    private static void putBounded(JsonObject event, String field, Double value, double max) {
        // Example with max 100: 130 becomes 100, -4 becomes 0, and NaN, infinity or null leave the
        // field out.
        if (value == null || !Double.isFinite(value)) {
            return;
        }
        event.addProperty(field, clamp(value, 0.0d, max));
    }

    private static double clamp(double value, double min, double max) {
        return Math.min(max, Math.max(min, value));
    }
}
