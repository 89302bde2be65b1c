/*
 * Unit tests of the static EventFactory builders, checking the bounds each one puts on its numeric
 * inputs and the fields it leaves out. No server is started; each test builds JsonObject events
 * directly.
 */
package com.norlelix.plugin.phonehome;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.norlelix.libs.gson.JsonObject;

import java.util.UUID;

import org.junit.jupiter.api.Test;

class EventFactoryTest {

    /**
     * Random, since the tests only read the fields derived from the other arguments.
     */
    private static final UUID JOUEUR = UUID.randomUUID();

    /**
     * Builds a heartbeat with one player and returns only its tps field.
     */
    private static double tps(double brut) {
        return EventFactory.serverHeartbeat(brut, 1).get("tps").getAsDouble();
    }

    @Test
    void heartbeatTpsAndPlayersAreBounded() {
        // tps is clamped to 0..20, and both NaN and negative infinity read as 20 rather than 0.
        assertEquals(20.0, tps(25.3));
        assertEquals(0.0, tps(-2));
        assertEquals(19.5, tps(19.5));
        assertEquals(20.0, tps(Double.NaN));
        assertEquals(20.0, tps(Double.NEGATIVE_INFINITY));
        // A negative player count is floored at 0.
        assertEquals(0, EventFactory.serverHeartbeat(20, -4).get("onlinePlayers").getAsInt());
    }

    @Test
    void optionalMetricsOmittedWhenUnmeasuredAndClamped() {
        // The two-argument form adds no health metrics.
        JsonObject court = EventFactory.serverHeartbeat(20, 3);
        // null, NaN and infinity each count as unmeasured, so the field is left out.
        JsonObject absents = EventFactory.serverHeartbeat(20, 3, null, Double.NaN, Double.POSITIVE_INFINITY);
        for (String champ : new String[] {"msptAvg", "cpuPercent", "ramUsedMb"}) {
            assertFalse(court.has(champ), champ);
            assertFalse(absents.has(champ), champ);
        }
        // Over-range values clamp to the ServerHealth maxima, and cpuPercent clamps to 100.
        JsonObject bornes = EventFactory.serverHeartbeat(20, 3, 1e9, 130.0, 5e6);
        assertEquals(EventFactory.ServerHealth.MAX_MSPT, bornes.get("msptAvg").getAsDouble());
        assertEquals(100.0, bornes.get("cpuPercent").getAsDouble());
        assertEquals(EventFactory.ServerHealth.MAX_RAM_MB, bornes.get("ramUsedMb").getAsDouble());
        // A negative cpu value floors to 0, independent of the other two metrics.
        assertEquals(0.0, EventFactory.serverHeartbeat(20, 3, -1.0, -4.0, 12.5).get("cpuPercent").getAsDouble());
    }

    @Test
    void negativeDurationsAndCountsAreFloored() {
        assertEquals(0, EventFactory.sessionEnd(JOUEUR, -10, "w").get("durationSeconds").getAsLong());
        assertEquals(0, EventFactory.socialProximity(JOUEUR, UUID.randomUUID(), -1).get("durationSeconds").getAsLong());
        JsonObject chat = EventFactory.chatMessage(JOUEUR, -5, -1);
        assertEquals(0, chat.get("messageLength").getAsInt());
        assertEquals(0, chat.get("mentionCount").getAsInt());
        // The block count has a floor of 1, not 0: 0 and -5 both give 1, while 7 stays 7.
        assertEquals(1, EventFactory.block(JOUEUR, true, "STONE", "w", 0).get("count").getAsLong());
        assertEquals(1, EventFactory.block(JOUEUR, false, "STONE", "w", -5).get("count").getAsLong());
        assertEquals(7, EventFactory.block(JOUEUR, false, "STONE", "w", 7).get("count").getAsLong());
    }

    @Test
    void nullWorldIsOmitted() {
        // A null world removes the key rather than writing a JSON null.
        assertFalse(EventFactory.sessionStart(JOUEUR, null).has("world"));
        assertFalse(EventFactory.sessionEnd(JOUEUR, 5, null).has("world"));
        assertFalse(EventFactory.block(JOUEUR, true, null, null, 1).has("world"));
        assertEquals("w", EventFactory.sessionStart(JOUEUR, "w").get("world").getAsString());
    }
}
