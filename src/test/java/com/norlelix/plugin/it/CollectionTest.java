/*
 * The @BeforeAll method plays one scripted session against a shared IngestionStandIn. Each test
 * then filters the recorded events by type, and often by player UUID, to check one collected kind.
 * A first server run without the plug-in, in the same folder, makes Old and Gone count as
 * returning players. The static dir and ingest fields carry that state across the tests, which
 * only read it, so no test depends on run order.
 */
package com.norlelix.plugin.it;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.norlelix.standin.ingest.IngestionStandIn;
import com.norlelix.standin.server.StandInServer;

import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Collection jobs: one server run plays a script, then each test checks one job on the events received. */
class CollectionTest {

    /**
     * Static, so the same folder serves both server runs in play and lasts for the whole class.
     */
    @TempDir
    static Path dir;
    /**
     * Filled once by play and read by every test after it has been closed.
     */
    static IngestionStandIn ingest;

    @BeforeAll
    static void play() throws Exception {
        // Old and Gone have played before: a first server, without the plug-in, in the same folder.
        StandInServer before = new StandInServer(dir, Set.of(), PluginRun.QUIET);
        List.of("join Old", "join Gone", "quit Old", "quit Gone").forEach(before::runLine);
        // Stopped before the plug-in run opens the same folder.
        before.stop();
        ingest = PluginRun.ingestion();
        try (PluginRun run = new PluginRun(dir, PluginRun.phoneHome(ingest, PluginRun.KEY, ""))) {
            // Old moves 1000 blocks along x, far from Ann and Bob, and Ghost never joined either
            // run, so its vote has no online or cached name.
            run.run("join Ann", "join Bob", "join Old", "join Cid world_nether",
                    "move Bob 0.5 64 0.5", "move Ann 2 64 0", "move Ann 3 64 0", "move Old 1000 64 0",
                    "place Ann stone", "place Ann stone", "break Ann stone", "place Old stone",
                    "chat Ann hi @Bob @Ann", "chat Ann again", "chat Old hello",
                    "cmd Ann list", "cmd Ann list", "cmd Old list",
                    "die Bob ENTITY_ATTACK Ann", "die Cid LAVA", "advance Ann minecraft:story/mine_stone",
                    "vote Ann TopSite", "vote Gone TopSite", "vote Ghost TopSite");
            run.server.tick(600); // block flush, proximity samples 1-6, first economy/rank sample
            // Ann's money and group change between the two economy/rank samples, so only the
            // second sample can see the new balance and rank.
            run.run("money Ann 50", "group Ann vip");
            run.server.tick(600); // heartbeat, proximity samples 7-12, second economy/rank sample
            // Ann's quit gives the session_end checked below; closing the PluginRun then stops the
            // server.
            run.run("quit Ann");
        } finally {
            ingest.close(); // the final flush has been answered: events() stays readable
        }
    }

    /**
     * Events of one type whose playerUuid is the offline UUID of the given name, in the order
     * ingest recorded them.
     */
    static List<JsonObject> of(String type, String name) {
        return PluginRun.events(ingest, type).stream()
                .filter(e -> e.get("playerUuid").getAsString().equals(PluginRun.uuid(name))).toList();
    }

    /**
     * Maps each event to a string, so lists compare in order with plain equality.
     */
    static List<String> field(List<JsonObject> events, Function<JsonObject, String> f) {
        return events.stream().map(f).toList();
    }

    @Test
    void heartbeatEvery1200TicksWithHealth() {
        List<JsonObject> beats = PluginRun.events(ingest, "server_heartbeat");
        // 1200 ticks ran in play, which gives exactly one heartbeat at the 1200-tick period. The 4
        // online are Ann, Bob, Old and Cid, since Ann had not yet quit.
        assertEquals(1, beats.size());
        JsonObject beat = beats.get(0);
        assertEquals(4, beat.get("onlinePlayers").getAsInt());
        assertEquals(20.0, beat.get("tps").getAsDouble()); // ticks ran faster than 20 a second: capped
        assertTrue(beat.get("msptAvg").getAsDouble() > 0);
        assertTrue(beat.get("ramUsedMb").getAsDouble() > 0);
    }

    @Test
    void sessionStartsAndEndsWithWorld() {
        assertEquals(List.of("world"), field(of("session_start", "Ann"), e -> e.get("world").getAsString()));
        assertEquals(List.of("world_nether"), field(of("session_start", "Cid"), e -> e.get("world").getAsString()));
        assertEquals(List.of("world"), field(of("session_end", "Ann"), e -> e.get("world").getAsString()));
    }

    @Test
    void milestonesOnceEachForNewPlayersNoneForReturning() {
        Function<JsonObject, String> milestone = e -> e.get("milestone").getAsString();
        // Each of Ann's milestones comes once, in the order of her first actions in the script;
        // her second place and second chat add none.
        assertEquals(List.of("first_join", "first_move", "first_block", "first_chat", "first_command"),
                field(of("first_milestone", "Ann"), milestone));
        assertEquals(List.of("first_join"), field(of("first_milestone", "Bob"), milestone)); // moved within its block
        // Old had played before this run, so he gets no milestone even after moving, placing and
        // chatting.
        assertEquals(List.of(), of("first_milestone", "Old"));
    }

    @Test
    void blocksCountedPerPlayerMaterialAndWorld() {
        // Each block event is flattened to "uuid type material world count" and sorted, so the
        // check ignores delivery order. Ann's two stone places fold into one count of 2.
        List<String> blocks = ingest.events().stream().filter(e -> e.get("type").getAsString().startsWith("block_"))
                .map(e -> e.get("playerUuid").getAsString() + " " + e.get("type").getAsString() + " "
                        + e.get("material").getAsString() + " " + e.get("world").getAsString() + " "
                        + e.get("count").getAsLong())
                .sorted().toList();
        String ann = PluginRun.uuid("Ann");
        String old = PluginRun.uuid("Old");
        assertEquals(List.of(ann + " block_break STONE world 1", ann + " block_place STONE world 2",
                old + " block_place STONE world 1").stream().sorted().toList(), blocks);
    }

    @Test
    void chatSendsLengthAndMentionsButNoText() {
        List<JsonObject> chats = of("chat_message", "Ann");
        assertEquals(2, chats.size());
        JsonObject first = chats.get(0);
        // The key set is compared exactly, so no field carrying the message text can slip in.
        assertEquals(Set.of("eventId", "occurredAt", "type", "playerUuid", "messageLength", "mentionCount"),
                first.keySet());
        // "hi @Bob @Ann" is 12 characters long and holds two mentions.
        assertEquals(12, first.get("messageLength").getAsInt());
        assertEquals(2, first.get("mentionCount").getAsInt());
        // Neither a mention nor the word of the second message appears anywhere in the recorded
        // events.
        assertFalse(ingest.events().stream().anyMatch(e -> e.toString().contains("@Bob")
                || e.toString().contains("again")));
    }

    @Test
    void deathIsPvpOnlyWithAPlayerKiller() {
        // Bob died with Ann as killer; Cid died to lava with no killer.
        JsonObject pvp = of("player_death", "Bob").get(0);
        assertTrue(pvp.get("isPvp").getAsBoolean());
        assertEquals("ENTITY_ATTACK", pvp.get("cause").getAsString());
        JsonObject lava = of("player_death", "Cid").get(0);
        assertFalse(lava.get("isPvp").getAsBoolean());
        assertEquals("LAVA", lava.get("cause").getAsString());
    }

    @Test
    void advancementSendsItsKey() {
        assertEquals(List.of("minecraft:story/mine_stone"),
                field(of("advancement", "Ann"), e -> e.get("advancementKey").getAsString()));
    }

    @Test
    void voteNeedsAnOnlineOrCachedName() {
        // Gone played only in the first run but still counts through the cached name; Ghost never
        // joined, so it gets no vote event.
        assertEquals(List.of(PluginRun.uuid("Ann") + " TopSite", PluginRun.uuid("Gone") + " TopSite"),
                field(PluginRun.events(ingest, "vote"),
                        e -> e.get("playerUuid").getAsString() + " " + e.get("serviceName").getAsString()));
    }

    @Test
    void proximityOncePerSampleForTheNearPairOnly() {
        List<JsonObject> near = PluginRun.events(ingest, "social_proximity");
        // A 5-second proximity period is 100 ticks, so 1200 ticks give 12 samples. Each sample
        // reports the one near pair, with the 5-second period as its duration.
        assertEquals(12, near.size()); // 12 samples in 1200 ticks
        for (JsonObject e : near) {
            // Compared as sets, so either player may sit on either side of the pair.
            assertEquals(Set.of(PluginRun.uuid("Ann"), PluginRun.uuid("Bob")),
                    Set.of(e.get("playerUuid").getAsString(), e.get("otherPlayerUuid").getAsString()));
            assertEquals(5, e.get("durationSeconds").getAsLong());
        }
    }

    @Test
    void balanceSnapshotOnlyWhenChanged() {
        Function<JsonObject, String> balance = e -> e.get("balance").getAsString();
        // Ann's balance is sent at the first sample and again after money set it to 50. Bob's
        // unchanged balance is sent only once.
        assertEquals(List.of("0.0", "50.0"), field(of("balance_snapshot", "Ann"), balance));
        assertEquals(List.of("0.0"), field(of("balance_snapshot", "Bob"), balance));
    }

    @Test
    void rankUpWhenPrimaryGroupChanged() {
        // Only rank_up events carrying fromRank are kept, which leaves Ann's change from default
        // to vip.
        assertEquals(List.of(PluginRun.uuid("Ann") + " default vip"), field(PluginRun.events(ingest, "rank_up")
                .stream().filter(e -> e.has("fromRank")).toList(), e -> e.get("playerUuid").getAsString() + " "
                + e.get("fromRank").getAsString() + " " + e.get("toRank").getAsString()));
        // Bob, whose group never changed, still has exactly one rank_up. The first assertion shows
        // it carries no fromRank.
        assertEquals(1, of("rank_up", "Bob").size());
    }
}
