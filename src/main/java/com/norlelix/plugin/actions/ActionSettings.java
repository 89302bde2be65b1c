/*
 * Reads the actions section of a Bukkit configuration once into an immutable value: it applies
 * defaults, clamps the rate limits to fixed ranges and validates the Discord webhook URL. load is
 * the only way to build an instance, because the constructor is private, and ActionDispatcher
 * reads the values through the accessors.
 */
package com.norlelix.plugin.actions;

import java.net.URI;
import java.util.List;
import java.util.Locale;

import org.bukkit.configuration.file.FileConfiguration;

/**
 * Parametres d'execution des actions. Lus depuis la section {@code actions} de la
 * configuration.
 *
 * <p>Defaut SUR : {@link #enabled} vaut {@code false} tant que l'admin ne l'a pas
 * active explicitement.
 */
public final class ActionSettings {

    private final boolean enabled;
    private final List<String> commandAllowlist;
    private final int maxPerMinute;
    private final int maxPerPlayerPerDay;
    private final URI discordWebhook;
    private final boolean npcEnabled;
    private final boolean auditLog;

    private ActionSettings(boolean enabled, List<String> commandAllowlist, int maxPerMinute,
            int maxPerPlayerPerDay, URI discordWebhook, boolean npcEnabled, boolean auditLog) {
        this.enabled = enabled;
        // List.copyOf gives an unmodifiable list, so callers of commandAllowlist cannot change it.
        this.commandAllowlist = List.copyOf(commandAllowlist);
        this.maxPerMinute = maxPerMinute;
        this.maxPerPlayerPerDay = maxPerPlayerPerDay;
        this.discordWebhook = discordWebhook;
        this.npcEnabled = npcEnabled;
        this.auditLog = auditLog;
    }

    public static ActionSettings load(FileConfiguration config) {
        boolean enabled = config.getBoolean("actions.enabled", false);
        List<String> allow = config.getStringList("actions.command-allowlist");
        // Out-of-range values are pulled to the nearest bound: 0 becomes 1 and 10000 becomes 6000;
        // an absent key yields 20.
        int perMinute = clamp(config.getInt("actions.max-per-minute", 20), 1, 6000);
        // Same clamping over 1..1000, with a default of 3 actions per player per day.
        int perPlayerDay = clamp(config.getInt("actions.max-per-player-per-day", 3), 1, 1000);
        // An absent key gives the empty string, which parseDiscordWebhook turns into null.
        URI webhook = parseDiscordWebhook(config.getString("actions.discord-webhook-url", "").trim());
        boolean npc = config.getBoolean("actions.npc-enabled", false);
        boolean audit = config.getBoolean("actions.audit-log", true);
        return new ActionSettings(enabled, allow, perMinute, perPlayerDay, webhook, npc, audit);
    }

    /**
     * Valide l'URL du webhook Discord : https vers discord.com ou discordapp.com uniquement,
     * sinon null.
     */
    private static URI parseDiscordWebhook(String raw) {
        if (raw == null || raw.isEmpty()) {
            return null;
        }
        try {
            URI uri = URI.create(raw);
            String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
            String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase(Locale.ROOT);
            // Exact host or a subdomain: "discord.com" and "sub.discord.com" pass, while
            // "notdiscord.com" fails because it neither equals nor ends with ".discord.com".
            boolean discordHost = host.equals("discord.com") || host.endsWith(".discord.com")
                    || host.equals("discordapp.com") || host.endsWith(".discordapp.com");
            if (!scheme.equals("https") || !discordHost) {
                return null;
            }
            return uri;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static int clamp(int value, int min, int max) {
        // Returns min when value < min and max when value > max, e.g. clamp(0, 1, 1000) = 1.
        return Math.max(min, Math.min(max, value));
    }

    public boolean enabled() {
        return enabled;
    }

    public List<String> commandAllowlist() {
        return commandAllowlist;
    }

    public int maxPerMinute() {
        return maxPerMinute;
    }

    public int maxPerPlayerPerDay() {
        return maxPerPlayerPerDay;
    }

    public URI discordWebhook() {
        return discordWebhook;
    }

    public boolean npcEnabled() {
        return npcEnabled;
    }

    public boolean auditLog() {
        return auditLog;
    }
}
