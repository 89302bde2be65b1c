package com.norlelix.plugin.actions;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.logging.Logger;

/**
 * Journal d'audit append-only des actions : une ligne par etape
 * (horodatage, actionId, statut, detail), separees par des tabulations.
 */
public final class ActionAuditLog {

    private final Path file;
    private final Logger logger;
    private final boolean enabled;

    public ActionAuditLog(Path file, Logger logger, boolean enabled) {
        this.file = file;
        this.logger = logger;
        this.enabled = enabled;
    }

    /**
     * Synchronized because the steps are written by the thread that reads the ACK and the results
     * by the io executor. A write failure is only logged.
     */
    public synchronized void record(String actionId, String status, String detail) {
        if (!enabled) return;
        try {
            Files.createDirectories(file.getParent());
            try (BufferedWriter w = Files.newBufferedWriter(file, StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND)) {
                w.write(DateTimeFormatter.ISO_INSTANT.format(Instant.now()) + '\t' + sanitize(actionId)
                        + '\t' + sanitize(status) + '\t' + sanitize(detail));
                w.newLine();
            }
        } catch (IOException e) {
            logger.warning("Ecriture du journal d'audit des actions impossible: " + e.getMessage());
        }
    }

    // Retire tab/newline pour preserver le format d'une ligne par etape.
    private static String sanitize(String value) {
        return value.replace('\t', ' ').replace('\n', ' ').replace('\r', ' ');
    }
}
