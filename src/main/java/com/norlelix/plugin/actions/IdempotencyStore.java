package com.norlelix.plugin.actions;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

/**
 * Store d'idempotence base sur un journal append-only. Charge en memoire les
 * cles encore valides (TTL) ; chaque nouvelle cle est ajoutee au fichier. Le
 * fichier est compacte par {@link #pruneAndCompact()} (cles expirees retirees).
 */
public final class IdempotencyStore {

    private final Path file;
    private final Logger logger;
    /**
     * Maps each key to its absolute expiry in epoch millis. The map is concurrent because isNew
     * reads it without the lock that remember and pruneAndCompact hold.
     */
    private final Map<String, Long> executed = new ConcurrentHashMap<>(); // key -> expiresAtMillis

    public IdempotencyStore(Path file, Logger logger) {
        this.file = file;
        this.logger = logger;
        load();
    }

    private void load() {
        if (!Files.exists(file)) return;
        long now = System.currentTimeMillis();
        try {
            for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                int tab = line.indexOf('\t');
                // A tab at index 0 means an empty key, and -1 means there is no tab. Both lines
                // are skipped, as are lines whose expiry does not parse.
                if (tab <= 0) continue;
                String key = line.substring(0, tab);
                long expires;
                try {
                    expires = Long.parseLong(line.substring(tab + 1).trim());
                } catch (NumberFormatException ignored) {
                    continue;
                }
                // Expired lines are left out of memory but stay in the file until pruneAndCompact
                // rewrites it.
                if (expires > now) executed.put(key, expires);
            }
        } catch (IOException e) {
            logger.warning("Journal d'idempotence illisible (ignore): " + e.getMessage());
        }
    }

    /** True si la cle n'a jamais ete executee (non expiree). */
    public boolean isNew(String key) {
        // Expiry is not checked here. A key still counts as executed after its expiry until
        // pruneAndCompact removes it.
        return key != null && !executed.containsKey(key);
    }

    /** Marque la cle comme executee jusqu'a {@code expiresAtMillis} et la persiste. */
    public synchronized void remember(String key, long expiresAtMillis) {
        // An empty key would be written with its tab at index 0, which load skips, so it is not
        // stored at all.
        if (key == null || key.isEmpty()) return;
        // Memory is updated before the file write, so on IOException the key is still remembered
        // for this run only.
        executed.put(key, expiresAtMillis);
        try {
            Files.createDirectories(file.getParent());
            try (BufferedWriter w = Files.newBufferedWriter(file, StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND)) {
                // The key written to the file can differ from the in-memory key. After a reload, a
                // key that held tab, CR or LF is read back with spaces in their place.
                w.write(sanitize(key));
                w.write('\t');
                w.write(Long.toString(expiresAtMillis));
                w.newLine();
            }
        } catch (IOException e) {
            logger.warning("Ecriture du journal d'idempotence impossible (memoire seule): " + e.getMessage());
        }
    }

    /**
     * Purge les cles expirees de la memoire et reecrit le fichier compacte.
     */
    public synchronized void pruneAndCompact() {
        long now = System.currentTimeMillis();
        executed.entrySet().removeIf(e -> e.getValue() <= now);
        try {
            Files.createDirectories(file.getParent());
            List<String> lines = new ArrayList<>(executed.size());
            for (Map.Entry<String, Long> e : executed.entrySet()) {
                lines.add(sanitize(e.getKey()) + "\t" + e.getValue());
            }
            // With no open options, Files.write creates or truncates the file, so it ends up
            // holding only the surviving entries.
            Files.write(file, lines, StandardCharsets.UTF_8);
        } catch (IOException e) {
            logger.warning("Compactage du journal d'idempotence impossible: " + e.getMessage());
        }
    }

    // Retire tab/newline pour preserver le format d'une ligne par cle.
    private static String sanitize(String key) {
        return key.replace('\t', ' ').replace('\n', ' ').replace('\r', ' ');
    }
}
