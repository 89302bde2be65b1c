/*
 * Checks ActionSettings loading from an actions section: defaults keep actions, NPCs and Discord
 * off, the two rate limits are clamped, and only https Discord webhook URLs are kept.
 */
package com.norlelix.plugin.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

class ActionSettingsTest {

    private static ActionSettings charger(String actionsYaml) throws Exception {
        YamlConfiguration config = new YamlConfiguration();
        // indent(2) nests each line under actions: and ends the text with a newline, so callers
        // write the section body unindented.
        config.loadFromString("actions:\n" + actionsYaml.indent(2));
        return ActionSettings.load(config);
    }

    private static ActionSettings webhook(String url) throws Exception {
        return charger("discord-webhook-url: '" + url + "'");
    }

    @Test
    void safeDefaults() throws Exception {
        ActionSettings s = charger("command-allowlist: [crate]");
        assertFalse(s.enabled());
        assertFalse(s.npcEnabled());
        assertNull(s.discordWebhook());
        assertTrue(charger("enabled: true").enabled());
    }

    @Test
    void limitsAreClamped() throws Exception {
        // Out-of-range limits land on the bounds: 0 and -3 become 1, while 10000 per minute
        // becomes 6000 and 5000 per day becomes 1000.
        ActionSettings bas = charger("max-per-minute: 0\nmax-per-player-per-day: -3");
        assertEquals(1, bas.maxPerMinute());
        assertEquals(1, bas.maxPerPlayerPerDay());
        ActionSettings haut = charger("max-per-minute: 10000\nmax-per-player-per-day: 5000");
        assertEquals(6000, haut.maxPerMinute());
        assertEquals(1000, haut.maxPerPlayerPerDay());
    }

    @Test
    void discordWebhookOnlyHttpsOnDiscord() throws Exception {
        // Accepted hosts are discord.com, its canary subdomain and discordapp.com, in any letter
        // case.
        for (String ok : new String[] {"https://discord.com/api/webhooks/1/t",
                "https://canary.discord.com/api/webhooks/1/t", "https://DiscordApp.com/api/webhooks/1/t"}) {
            assertNotNull(webhook(ok).discordWebhook(), ok);
        }
        // Refused: plain http, a host merely ending in discord.com, one that only begins with it,
        // discord.com in the path alone, no scheme, and text that is not a URL.
        for (String ko : new String[] {"http://discord.com/api/webhooks/1/t",
                "https://notdiscord.com/api/webhooks/1/t", "https://discord.com.evil.com/api/webhooks/1/t",
                "https://evil.com/discord.com", "discord.com/api/webhooks/1/t", "not a url"}) {
            assertNull(webhook(ko).discordWebhook(), ko);
        }
    }
}
