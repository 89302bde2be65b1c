/*
 * Checks that IdempotencyStore writes remembered keys with their expiry time to a file, reloads
 * them in a new instance and drops expired ones, both on load and on pruneAndCompact.
 */
package com.norlelix.plugin.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IdempotencyStoreTest {

    private static final Logger LOG = Logger.getLogger("IdempotencyStoreTest");

    @TempDir
    Path dir;

    @Test
    void rememberedKeySurvivesReloadButExpiredOneDoesNot() {
        // The data subdirectory does not exist yet in the temporary directory, so the store has to
        // create it when writing.
        Path file = dir.resolve("data/idempotency.log");
        long now = System.currentTimeMillis();
        IdempotencyStore first = new IdempotencyStore(file, LOG);
        assertTrue(first.isNew("k1"));
        first.remember("k1", now + 3_600_000);
        // k1 expires an hour ahead and old a second ago, so after the reload only k1 is still
        // known.
        first.remember("old", now - 1_000);
        assertFalse(first.isNew("k1"));

        IdempotencyStore reloaded = new IdempotencyStore(file, LOG);
        assertFalse(reloaded.isNew("k1"));
        assertTrue(reloaded.isNew("old"));
        assertTrue(reloaded.isNew("k2"));
    }

    @Test
    void pruneAndCompactRewritesFileWithoutExpiredKeys() throws IOException {
        Path file = dir.resolve("idempotency.log");
        long now = System.currentTimeMillis();
        IdempotencyStore store = new IdempotencyStore(file, LOG);
        store.remember("live", now + 3_600_000);
        store.remember("dead", now - 1_000);

        store.pruneAndCompact();

        assertTrue(store.isNew("dead"));
        // Each line holds the key, a tab and the expiry in epoch milliseconds.
        assertEquals(List.of("live\t" + (now + 3_600_000)), Files.readAllLines(file));
        assertFalse(new IdempotencyStore(file, LOG).isNew("live"));
    }
}
