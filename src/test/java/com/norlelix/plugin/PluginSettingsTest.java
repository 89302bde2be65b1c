package com.norlelix.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

// Assumes NORLELIX_API_KEY is unset.
class PluginSettingsTest {

    /**
     * Parses the text into a fresh YamlConfiguration, so only the keys in the string are set;
     * malformed YAML throws from loadFromString.
     */
    static PluginSettings charger(String yaml) throws Exception {
        YamlConfiguration config = new YamlConfiguration();
        config.loadFromString(yaml);
        return PluginSettings.load(config);
    }

    /**
     * Single quotes keep odd values such as an empty string or not a url as YAML strings, and the
     * key is always k.
     */
    private static PluginSettings avecUrl(String url) throws Exception {
        return charger("api:\n  key: k\n  url: '" + url + "'\n");
    }

    @Test
    void numericValuesAreClamped() throws Exception {
        // Each value lies outside its range and the assertions give the bound it lands on:
        // batch-interval 2 is raised to 5, max-batch-size 1000 lowered to 500.
        PluginSettings s = charger("""
                batch-interval: 2
                max-batch-size: 1000
                queue-capacity: 999999999
                sampling:
                  proximity-radius: 0
                  economy-seconds: -5
                updates:
                  max-size-mb: 100
                """);
        assertEquals(5, s.batchIntervalSeconds());
        assertEquals(500, s.maxBatchSize());
        assertEquals(200000, s.queueCapacity());
        assertEquals(1, s.proximityRadius());
        assertEquals(30, s.economySeconds());
        assertEquals(32, s.updateMaxSizeMb());
        // In range: kept as is.
        assertEquals(42, charger("batch-interval: 42\n").batchIntervalSeconds());
    }

    @Test
    void httpsOrLoopbackHttpGivesTheIngestEndpoint() throws Exception {
        assertEquals(URI.create("https://api.example.com/ingest"), avecUrl("https://api.example.com").ingestUri());
        // A trailing slash is not doubled: the base path /v1/ gives /v1/ingest.
        assertEquals(URI.create("https://api.example.com/v1/ingest"), avecUrl("https://api.example.com/v1/").ingestUri());
        assertEquals(URI.create("http://localhost:8080/ingest"), avecUrl("http://localhost:8080/").ingestUri());
        assertEquals(URI.create("http://127.0.0.1:8080/ingest"), avecUrl("http://127.0.0.1:8080").ingestUri());
        assertTrue(avecUrl("HTTPS://api.example.com").isPhoneHomeConfigured());
        // Absent url: the default https endpoint.
        assertTrue(charger("api:\n  key: k\n").ingestUri().toString().startsWith("https://"));
    }

    @Test
    void otherUrlsLeavePhoneHomeInactive() throws Exception {
        // Plain http off loopback, a host that only begins with localhost, other schemes, a
        // missing scheme, unparsable text and an empty string all leave ingestUri null while the
        // key is still read.
        for (String url : new String[] {"http://api.example.com", "http://localhost.example.com",
                "ftp://api.example.com", "api.example.com", "not a url", "https://[bad", ""}) {
            PluginSettings s = avecUrl(url);
            assertNull(s.ingestUri(), url);
            assertFalse(s.isPhoneHomeConfigured(), url);
            assertEquals("k", s.apiKey(), url);
        }
    }

    @Test
    void keyIsRequiredAndTrimmed() throws Exception {
        assertFalse(charger("api:\n  url: https://api.example.com\n").isPhoneHomeConfigured());
        assertFalse(charger("api:\n  key: '   '\n  url: https://api.example.com\n").isPhoneHomeConfigured());
        PluginSettings s = charger("api:\n  key: '  k  '\n  url: https://api.example.com\n");
        assertEquals("k", s.apiKey());
        assertTrue(s.isPhoneHomeConfigured());
    }
}
