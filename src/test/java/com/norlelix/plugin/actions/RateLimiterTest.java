package com.norlelix.plugin.actions;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.UUID;

import org.junit.jupiter.api.Test;

class RateLimiterTest {

    private static final long DAY = 86_400_000L;

    @Test
    void globalCapPerMinuteThenFreedAfterSixtySeconds() {
        RateLimiter limiter = new RateLimiter(2, 100);
        assertNull(limiter.tryAcquire(UUID.randomUUID(), 0));
        assertNull(limiter.tryAcquire(UUID.randomUUID(), 1_000));
        assertNotNull(limiter.tryAcquire(UUID.randomUUID(), 2_000));
        assertNotNull(limiter.tryAcquire(null, 59_999));
        // The entry at 0 leaves the window, the one at 1 000 stays.
        assertNull(limiter.tryAcquire(UUID.randomUUID(), 60_001));
        assertNotNull(limiter.tryAcquire(UUID.randomUUID(), 60_002));
    }

    @Test
    void perPlayerCapPerDay() {
        RateLimiter limiter = new RateLimiter(100, 2);
        UUID alice = UUID.randomUUID();
        assertNull(limiter.tryAcquire(alice, 0));
        assertNull(limiter.tryAcquire(alice, 1));
        assertNotNull(limiter.tryAcquire(alice, 3_600_000));
        // Another player has his own quota.
        assertNull(limiter.tryAcquire(UUID.randomUUID(), 3_600_001));
        assertNotNull(limiter.tryAcquire(alice, DAY));
        assertNull(limiter.tryAcquire(alice, DAY + 1));
    }

    @Test
    void refusedCallRecordsNothing() {
        // Refused by the player cap: the global window must not count it.
        RateLimiter limiter = new RateLimiter(2, 1);
        UUID alice = UUID.randomUUID();
        assertNull(limiter.tryAcquire(alice, 0));
        assertNotNull(limiter.tryAcquire(alice, 1));
        assertNull(limiter.tryAcquire(UUID.randomUUID(), 2));

        // Refused by the global cap: the player's day window must not count it.
        limiter = new RateLimiter(1, 1);
        UUID bob = UUID.randomUUID();
        assertNull(limiter.tryAcquire(UUID.randomUUID(), 0));
        assertNotNull(limiter.tryAcquire(bob, 1));
        assertNull(limiter.tryAcquire(bob, 60_001));
    }
}
