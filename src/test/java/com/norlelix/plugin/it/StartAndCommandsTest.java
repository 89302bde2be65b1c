/*
 * Each test starts the plug-in through PluginRun with no config, so phone-home stays off. It then
 * reads the server output printed at startup or by one command line. outputSince slices that
 * output from a count taken just before the command, which leaves out the startup lines. The cases
 * are: the written config file, soft-depend detection, status, the refused test and marker
 * commands, update details and tab completion.
 */
package com.norlelix.plugin.it;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs of the plug-in without phone-home, through NorlelixPlugin on the stand-in server. */
class StartAndCommandsTest {

    @TempDir
    Path dir;

    @Test
    void startWritesConfigLogsSoftDependsAndStaysInactiveWithoutKey() throws Exception {
        // "Citizens" is passed as without, so it is reported absent while Vault is detected.
        try (PluginRun run = new PluginRun(dir, null, "Citizens")) {
            assertTrue(Files.isRegularFile(dir.resolve("plugins/Norlelix/config.yml")));
            assertTrue(run.logged("Soft-depend Vault: detecte"));
            assertTrue(run.logged("Soft-depend Citizens: absent"));
            assertTrue(run.logged("Soft-depend PlaceholderAPI: absent"));
            assertTrue(run.logged("Phone-home INACTIF"));
            assertTrue(run.logged("Norlelix 1.0.0 actif."));
            // No phone-home client exists while key and URL are unset.
            assertTrue(run.plugin.phoneHomeClient() == null);
        }
    }

    @Test
    void statusShowsVersionUpdateAndInactivePhoneHome() throws Exception {
        try (PluginRun run = new PluginRun(dir, null)) {
            int from = run.server.output().size();
            run.run("norlelix status");
            assertEquals(List.of("[Norlelix] v1.0.0",
                    "[Norlelix] mise a jour: inactive (phone-home non configure)",
                    "[Norlelix] Phone-home: INACTIF (cle/URL non configurees, cle jamais affichee)."),
                    run.outputSince(from));
        }
    }

    @Test
    void testAndMarkerAreRefusedWithoutPhoneHome() throws Exception {
        try (PluginRun run = new PluginRun(dir, null)) {
            int from = run.server.output().size();
            // A bare mmark prints usage; a marker with a label is refused because phone-home is
            // off.
            run.run("norlelix test", "mmark", "mmark release 1.2");
            assertEquals(List.of("[Norlelix] Phone-home non configure (api.key / api.url manquants).",
                    "[Norlelix] Usage: /mmark <label>",
                    "[Norlelix] Phone-home non configure: marqueur ignore."), run.outputSince(from));
        }
    }

    @Test
    void updateShowsDetail() throws Exception {
        try (PluginRun run = new PluginRun(dir, null)) {
            int from = run.server.output().size();
            run.run("norlelix update");
            List<String> lines = run.outputSince(from);
            // Only the first two lines and the last line are checked, so lines in between may
            // change freely.
            assertEquals("[Norlelix] version installee   : 1.0.0", lines.get(0));
            assertEquals("[Norlelix] version annoncee    : aucune", lines.get(1));
            // Loaded from target/classes, the plug-in's file is named "classes".
            assertEquals("[Norlelix] dossier cible       : " + dir.resolve("plugins/update/classes").toAbsolutePath(),
                    lines.get(lines.size() - 1));
        }
    }

    @Test
    void tabCompletesSubcommandsByPrefix() throws Exception {
        try (PluginRun run = new PluginRun(dir, null)) {
            int from = run.server.output().size();
            // Matching ignores case, so "RE" gives reload. An empty prefix lists every subcommand,
            // joined by ", ".
            run.run("tab norlelix s", "tab norlelix RE", "tab norlelix ");
            assertEquals(List.of("status", "reload", "status, reload, test, update"),
                    run.outputSince(from));
        }
    }
}
