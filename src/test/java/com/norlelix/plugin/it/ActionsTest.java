/*
 * Runs the plugin end to end on a test server with an ingestion service and a Discord webhook
 * server: the first ACK hands it remote actions and an update block, Alice joins, and the test
 * waits until enough actions have a final audit line. One shared run, built once in @BeforeAll,
 * feeds four tests, and two tests start their own runs. Results are read from console output, the
 * audit.log lines and the per-action results the ingestion service received.
 */
package com.norlelix.plugin.it;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.norlelix.plugin.update.ManifestVerifier;
import com.norlelix.standin.ingest.DiscordWebhookStandIn;
import com.norlelix.standin.ingest.IngestionStandIn;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Remote actions and the update block of the ACK, through NorlelixPlugin on the stand-in server. */
class ActionsTest {

    /**
     * The UUID PluginRun derives for the name Alice, used as targetPlayerUuid in command actions.
     */
    static final String ALICE = PluginRun.uuid("Alice");

    /** What one run left: console output, audit.log lines, action results by actionId, Discord messages. */
    record Outcome(List<String> output, List<String> audit, Map<String, String> results, List<String> discord) {
        long count(String line) {
            return output.stream().filter(line::equals).count();
        }

        /**
         * Matches the tab-separated id and status columns ActionAuditLog writes; the trailing tab
         * requires the detail column to follow.
         */
        boolean audited(String id, String status) {
            return audit.stream().anyMatch(l -> l.contains("\t" + id + "\t" + status + "\t"));
        }
    }

    static Outcome full;

    /**
     * JsonParser.parseString accepts lenient JSON, so items can use single quotes and unquoted
     * keys.
     */
    static JsonObject json(String lenient) {
        return JsonParser.parseString(lenient).getAsJsonObject();
    }

    /**
     * Starts with the given actions section, hands the items to the first ACK, joins Alice, waits
     * (ticking) until the given number of actions has its result, runs "norlelix update" and
     * stops.
     */
    static Outcome run(Path dir, String actions, DiscordWebhookStandIn discord, int results,
            List<JsonObject> items) throws Exception {
        try (IngestionStandIn ingest = PluginRun.ingestion()) {
            PluginRun run = new PluginRun(dir, PluginRun.phoneHome(ingest, PluginRun.KEY, actions));
            try (run) {
                items.forEach(ingest::offer);
                run.run("join Alice");
                // Once every action has its last audit line, stop: the results still queued are
                // sent by the client's close.
                run.await(() -> settled(dir) >= results, 15_000);
                Thread.sleep(100);
                // norlelix update prints the announced version, which the update-block test reads
                // from the output.
                run.run("norlelix update");
            }
            Map<String, String> byId = new HashMap<>();
            // Each result becomes its status plus a space and errorMessage when present, for
            // example rejected followed by the refusal text; a repeated actionId keeps its last
            // result.
            ingest.actionResults().forEach(r -> byId.put(r.get("actionId").getAsString(), r.get("status")
                    .getAsString() + (r.has("errorMessage") ? " " + r.get("errorMessage").getAsString() : "")));
            return new Outcome(run.server.output(), Files.readAllLines(dir.resolve("plugins/Norlelix/actions/audit.log")),
                    byId, discord == null ? List.of() : discord.messages());
        }
    }

    /** Audit lines that end an action with a result for the ingestion service. */
    static long settled(Path dir) {
        try {
            Path audit = dir.resolve("plugins/Norlelix/actions/audit.log");
            // Only the four final statuses count; received, accepted and skipped do not, and a
            // missing audit.log counts as 0.
            return !Files.exists(audit) ? 0 : Files.readAllLines(audit).stream()
                    .filter(l -> l.matches(".*\t(rejected|expired|executed|failed)\t.*")).count();
        } catch (java.io.IOException e) {
            // Rethrown unchecked, so settled declares no checked exception and fits inside the
            // await condition.
            throw new java.io.UncheckedIOException(e);
        }
    }

    @BeforeAll
    static void commandsDiscordNpcAndUpdateBlock(@TempDir Path dir) throws Exception {
        // A key pair made fresh for this run signs the canonical manifest, so the signature is
        // well formed but comes from a key the plugin does not know, which the update test expects
        // to be refused.
        var keys = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
        Signature signer = Signature.getInstance("Ed25519");
        signer.initSign(keys.getPrivate());
        String sha = "ab".repeat(32);
        signer.update(ManifestVerifier.manifesteCanonique("1.1.0", "Norlelix-1.1.0.jar", 1024, sha)
                .getBytes(StandardCharsets.US_ASCII));
        String signature = Base64.getEncoder().encodeToString(signer.sign());
        // Port 0 lets the system pick a free port; the webhook server uses TLS with the trust
        // store named by the javax.net.ssl.trustStore property.
        try (DiscordWebhookStandIn discord = new DiscordWebhookStandIn(0,
                Path.of(System.getProperty("javax.net.ssl.trustStore")), "changeit".toCharArray(), PluginRun.QUIET)) {
            String cmd = "{kind:'dispatch_command',targetPlayerUuid:'" + ALICE + "',";
            // results is 6: c1, n1 and d1 end executed, c2 rejected, c4 expired and n2 failed,
            // while c3 ends skipped and settled does not count it. The webhook URL keeps the
            // discord.com host the settings require, with the local server's port, and the
            // per-player cap of 100 is far above the four commands aimed at Alice.
            full = run(dir, "actions:\n  enabled: true\n  command-allowlist: [tell, op]\n"
                    + "  max-per-player-per-day: 100\n  npc-enabled: true\n"
                    + "  discord-webhook-url: https://discord.com:" + discord.port() + "/api/webhooks/1/x\n",
                    discord, 6, List.of(
                            json("{alg:'ed25519-v1',keyId:'t1',version:'1.1.0',filename:'Norlelix-1.1.0.jar',"
                                    + "size:1024,sha256:'" + sha + "',url:'http://127.0.0.1:1/Norlelix-1.1.0.jar',"
                                    + "signature:'" + signature + "'}"),
                            json(cmd + "actionId:'c1',idempotencyKey:'k1',command:'tell {player} Bienvenue'}"),
                            json(cmd + "actionId:'c2',command:'op Alice'}"),
                            json(cmd + "actionId:'c3',idempotencyKey:'k1',command:'tell {player} Bienvenue'}"),
                            json(cmd + "actionId:'c4',expiresAt:'2020-01-01T00:00:00Z',command:'tell {player} Bienvenue'}"),
                            json("{actionId:'n1',kind:'spawn_npc',world:'world',x:1.5,y:64,z:-2,npcName:'Guide',npcType:'villager'}"),
                            json("{actionId:'n2',kind:'spawn_npc',world:'nulle_part',npcName:'Guide'}"),
                            json("{actionId:'d1',kind:'discord_webhook',message:'Salut\\nDiscord'}")));
        }
    }

    @Test
    void allowlistedCommandRunsOnceAsConsoleDeniedRetriedAndExpiredDoNot() {
        // {player} is replaced by Alice's name and tell runs as CONSOLE; the count of 1 shows that
        // c3, sharing idempotency key k1, did not run it again.
        assertEquals(1, full.count("[-> Alice] CONSOLE whispers to you: Bienvenue"));
        assertEquals("executed", full.results().get("c1"));
        assertTrue(full.audited("c1", "received") && full.audited("c1", "accepted") && full.audited("c1", "executed"));
        assertEquals("rejected commande refusee: commande interdite non-P2W/admin: op", full.results().get("c2"));
        assertTrue(full.audited("c3", "skipped"));
        assertFalse(full.results().containsKey("c3"));
        assertEquals("expired expiresAt depasse", full.results().get("c4"));
    }

    @Test
    void discordMessageIsDeliveredOnOneLine() {
        assertEquals(List.of("Salut Discord"), full.discord());
        assertEquals("executed", full.results().get("d1"));
    }

    @Test
    void npcSpawnsWithCitizensAndFailsInAnUnknownWorld() {
        assertTrue(full.output().stream().anyMatch(l -> l.endsWith("[Citizens] Spawned NPC Guide (VILLAGER) at world 1.5 64.0 -2.0")));
        assertEquals("executed", full.results().get("n1"));
        assertEquals("failed spawn_npc: monde introuvable: nulle_part", full.results().get("n2"));
    }

    @Test
    void updateBlockSignedByAnUnknownKeyIsRefused() {
        assertTrue(full.output().stream().anyMatch(l -> l.contains("signature invalide pour la version 1.1.0")));
        // With the block refused, norlelix update reports no announced version.
        assertEquals(1, full.count("[Norlelix] version annoncee    : aucune"));
    }

    @Test
    void broadcastTranslatesColoursAndDiscordWithoutWebhookIsRejected(@TempDir Path dir) throws Exception {
        // Without discord-webhook-url no webhook is configured, so d2 is rejected; results is 2,
        // for d2 and b1.
        Outcome o = run(dir, "actions:\n  enabled: true\n", null, 2, List.of(
                json("{actionId:'d2',kind:'discord_webhook',message:'Salut'}"),
                json("{actionId:'b1',kind:'broadcast',message:'&aBonjour &lserveur'}")));
        // & colour codes become § codes, and the broadcast shows once in the console and once to
        // Alice.
        assertEquals(1, o.count("\u00a7aBonjour \u00a7lserveur"));
        assertEquals(1, o.count("[-> Alice] \u00a7aBonjour \u00a7lserveur"));
        assertEquals("executed", o.results().get("b1"));
        assertEquals("rejected webhook Discord non configure", o.results().get("d2"));
    }

    @Test
    void disabledActionsAreRejected(@TempDir Path dir) throws Exception {
        // The allowlist includes tell, so the rejection comes from actions.enabled alone, and
        // nothing containing Bienvenue reaches the output.
        Outcome o = run(dir, "actions:\n  enabled: false\n  command-allowlist: [tell]\n", null, 1, List.of(
                json("{actionId:'x1',kind:'dispatch_command',command:'tell Alice Bienvenue'}")));
        assertEquals("rejected actions desactivees (actions.enabled=false)", o.results().get("x1"));
        assertTrue(o.audited("x1", "rejected"));
        assertEquals(0, o.output().stream().filter(l -> l.contains("Bienvenue")).count());
    }
}
