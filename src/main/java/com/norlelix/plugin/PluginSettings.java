/*
 * Immutable snapshot of config.yml values, built only through load, which resolves the API key,
 * validates the ingest endpoint and clamps every numeric option into a fixed range. Callers check
 * isPhoneHomeConfigured before starting any networking; the other methods just return stored
 * values. A reload builds a new instance instead of changing an existing one.
 */
package com.norlelix.plugin;

import java.net.URI;
import java.util.Locale;

import org.bukkit.configuration.file.FileConfiguration;

public final class PluginSettings {

    /**
     * When set and not blank, this environment variable takes precedence over api.key.
     */
    public static final String ENV_API_KEY = "NORLELIX_API_KEY";

    /**
     * Trimmed; may be empty, which keeps phone-home off.
     */
    private final String apiKey;
    /**
     * Full endpoint with /ingest appended, or null when the URL is empty, malformed, or plain HTTP
     * to a non-loopback host.
     */
    private final URI ingestUri;
    private final String serverId;
    private final int batchIntervalSeconds;
    private final int maxBatchSize;
    private final int queueCapacity;
    private final boolean compression;
    private final boolean debug;
    private final boolean collectSessions;
    private final boolean collectVotes;
    private final boolean collectHeartbeat;
    private final boolean collectMilestones;
    private final boolean collectBlocks;
    private final boolean collectChat;
    private final boolean collectDeaths;
    private final boolean collectAdvancements;
    private final boolean collectEconomy;
    private final boolean collectRanks;
    private final boolean collectProximity;
    private final int proximitySeconds;
    private final int proximityRadius;
    private final int maxProximityEdges;
    private final int economySeconds;
    private final int blockFlushSeconds;
    private final boolean updatesEnabled;
    private final int updateMaxSizeMb;

    /**
     * Only called by load, which has already validated and clamped every value.
     */
    private PluginSettings(
            String apiKey,
            URI ingestUri,
            String serverId,
            int batchIntervalSeconds,
            int maxBatchSize,
            int queueCapacity,
            boolean compression,
            boolean debug,
            boolean collectSessions,
            boolean collectVotes,
            boolean collectHeartbeat,
            boolean collectMilestones,
            boolean collectBlocks,
            boolean collectChat,
            boolean collectDeaths,
            boolean collectAdvancements,
            boolean collectEconomy,
            boolean collectRanks,
            boolean collectProximity,
            int proximitySeconds,
            int proximityRadius,
            int maxProximityEdges,
            int economySeconds,
            int blockFlushSeconds,
            boolean updatesEnabled,
            int updateMaxSizeMb) {
        this.apiKey = apiKey;
        this.ingestUri = ingestUri;
        this.serverId = serverId;
        this.batchIntervalSeconds = batchIntervalSeconds;
        this.maxBatchSize = maxBatchSize;
        this.queueCapacity = queueCapacity;
        this.compression = compression;
        this.debug = debug;
        this.collectSessions = collectSessions;
        this.collectVotes = collectVotes;
        this.collectHeartbeat = collectHeartbeat;
        this.collectMilestones = collectMilestones;
        this.collectBlocks = collectBlocks;
        this.collectChat = collectChat;
        this.collectDeaths = collectDeaths;
        this.collectAdvancements = collectAdvancements;
        this.collectEconomy = collectEconomy;
        this.collectRanks = collectRanks;
        this.collectProximity = collectProximity;
        this.proximitySeconds = proximitySeconds;
        this.proximityRadius = proximityRadius;
        this.maxProximityEdges = maxProximityEdges;
        this.economySeconds = economySeconds;
        this.blockFlushSeconds = blockFlushSeconds;
        this.updatesEnabled = updatesEnabled;
        this.updateMaxSizeMb = updateMaxSizeMb;
    }

    /**
     * Charge et valide la config. Une URL invalide ou un endpoint HTTP non-loopback est traité comme
     * absent (mais on conserve la clé éventuelle) : le phone-home reste inerte plutôt que d'émettre
     * hors TLS ou de planter au boot.
     */
    public static PluginSettings load(FileConfiguration config) {
        String envKey = System.getenv(ENV_API_KEY);
        // A blank environment value falls back to config; an environment value of "  k " yields
        // "k".
        String apiKey = (envKey != null && !envKey.isBlank())
                ? envKey.trim()
                : config.getString("api.key", "").trim();

        // Trimmed so surrounding spaces do not break parsing; an empty value leaves ingestUri
        // null.
        String rawUrl = config.getString("api.url", "https://api.stats-service.example").trim();
        URI ingestUri = null;
        try {
            if (!rawUrl.isEmpty()) {
                // Drops a single trailing slash so the appended path is not doubled: a base path
                // ending in /v1/ becomes /v1/ingest.
                URI base = URI.create(rawUrl.endsWith("/") ? rawUrl.substring(0, rawUrl.length() - 1) : rawUrl);
                // A missing scheme becomes empty and is rejected below; lowercasing accepts HTTPS
                // written in any case.
                String scheme = base.getScheme() == null ? "" : base.getScheme().toLowerCase(Locale.ROOT);
                boolean loopback = base.getHost() != null
                        && (base.getHost().equals("localhost") || base.getHost().equals("127.0.0.1"));
                // Anything else, such as http to a remote host or another scheme, leaves ingestUri
                // null without logging.
                if (scheme.equals("https") || (scheme.equals("http") && loopback)) {
                    ingestUri = URI.create(base + "/ingest");
                }
            }
        } catch (IllegalArgumentException ignored) {
            // URL invalide : ingestUri reste null, phone-home inactif.
        }

        // Every integer option is clamped, so batch-interval 2 becomes 5 and queue-capacity 500000
        // becomes 200000; the max-batch-size default already equals its upper bound of 500, so
        // config can only lower it. Booleans default to true except debug.
        return new PluginSettings(
                apiKey,
                ingestUri,
                config.getString("api.server-id", "").trim(),
                clamp(config.getInt("batch-interval", 30), 5, 3600),
                clamp(config.getInt("max-batch-size", 500), 1, 500),
                clamp(config.getInt("queue-capacity", 10000), 100, 200000),
                config.getBoolean("compression", true),
                config.getBoolean("debug", false),
                config.getBoolean("collectors.session", true),
                config.getBoolean("collectors.votes", true),
                config.getBoolean("collectors.heartbeat", true),
                config.getBoolean("collectors.milestones", true),
                config.getBoolean("collectors.blocks", true),
                config.getBoolean("collectors.chat-metadata", true),
                config.getBoolean("collectors.deaths", true),
                config.getBoolean("collectors.advancements", true),
                config.getBoolean("collectors.economy", true),
                config.getBoolean("collectors.ranks", true),
                config.getBoolean("collectors.proximity", true),
                clamp(config.getInt("sampling.proximity-seconds", 30), 5, 3600),
                clamp(config.getInt("sampling.proximity-radius", 32), 1, 256),
                clamp(config.getInt("sampling.max-proximity-edges", 1000), 1, 50000),
                clamp(config.getInt("sampling.economy-seconds", 300), 30, 86400),
                clamp(config.getInt("sampling.block-flush-seconds", 60), 5, 3600),
                config.getBoolean("updates.enabled", true),
                clamp(config.getInt("updates.max-size-mb", 8), 1, 32));
    }

    /**
     * Bounds value to [min, max]: clamp(2, 5, 3600) is 5 and clamp(40, 5, 3600) stays 40; every
     * caller passes min below max.
     */
    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /** Le phone-home n'est opérationnel que si URL valide + clé sont fournis. */
    public boolean isPhoneHomeConfigured() {
        // The key was trimmed in load, so a whitespace-only key counts as missing.
        return ingestUri != null && !apiKey.isEmpty();
    }

    public String apiKey() { return this.apiKey; }

    /**
     * Null when the endpoint was rejected; check isPhoneHomeConfigured first.
     */
    public URI ingestUri() { return this.ingestUri; }

    public String serverId() { return this.serverId; }

    public int batchIntervalSeconds() { return this.batchIntervalSeconds; }

    public int maxBatchSize() { return this.maxBatchSize; }

    public int queueCapacity() { return this.queueCapacity; }

    public boolean compression() { return this.compression; }

    public boolean debug() { return this.debug; }

    public boolean collectSessions() { return this.collectSessions; }

    public boolean collectVotes() { return this.collectVotes; }

    public boolean collectHeartbeat() { return this.collectHeartbeat; }

    public boolean collectMilestones() { return this.collectMilestones; }

    public boolean collectBlocks() { return this.collectBlocks; }

    public boolean collectChat() { return this.collectChat; }

    public boolean collectDeaths() { return this.collectDeaths; }

    public boolean collectAdvancements() { return this.collectAdvancements; }

    public boolean collectEconomy() { return this.collectEconomy; }

    public boolean collectRanks() { return this.collectRanks; }

    public boolean collectProximity() { return this.collectProximity; }

    public int proximitySeconds() { return this.proximitySeconds; }

    public int proximityRadius() { return this.proximityRadius; }

    public int maxProximityEdges() { return this.maxProximityEdges; }

    public int economySeconds() { return this.economySeconds; }

    public int blockFlushSeconds() { return this.blockFlushSeconds; }

    public boolean updatesEnabled() { return this.updatesEnabled; }

    public int updateMaxSizeMb() { return this.updateMaxSizeMb; }
}
