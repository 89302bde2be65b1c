/*
 * Tests SemVer ordering by sorting a shuffled list back into a known order. Also tests
 * estStrictementPlusRecente, which compares two version strings and answers false when either one
 * fails to parse.
 */
package com.norlelix.plugin.update;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

class SemVerTest {

    @Test
    void ordering() {
        // Numeric parts compare as numbers, a pre-release sorts below its release, numeric
        // identifiers compare as numbers and below alphanumeric ones.
        List<String> ordre = List.of(
                "0.9.9", "1.0.0-alpha", "1.0.0-alpha.1", "1.0.0-alpha.beta", "1.0.0-beta",
                "1.0.0-beta.2", "1.0.0-beta.11", "1.0.0-rc.1", "1.0.0", "1.2.0", "1.10.0", "2.0.0");
        List<SemVer> versions = new ArrayList<>();
        for (String v : ordre) {
            versions.add(SemVer.parse(v));
        }
        // The fixed seed 7 gives the same shuffle on every run.
        Collections.shuffle(versions, new java.util.Random(7));
        Collections.sort(versions);
        // toString must give back each input string exactly for the lists to be equal.
        assertEquals(ordre, versions.stream().map(SemVer::toString).toList());
        // Build metadata never counts.
        assertEquals(0, SemVer.parse("1.0.0+build.5").compareTo(SemVer.parse("1.0.0")));
    }

    @Test
    void strictlyNewerOnlyForAGreaterReadableVersion() {
        assertTrue(SemVer.estStrictementPlusRecente("1.2.0", "1.1.9"));
        assertTrue(SemVer.estStrictementPlusRecente("1.2.0", "1.2.0-rc.3"));
        assertFalse(SemVer.estStrictementPlusRecente("1.2.0", "1.2.0"));
        // Only the build metadata differs and it is ignored, so the versions are equal and neither
        // is newer.
        assertFalse(SemVer.estStrictementPlusRecente("1.2.0+b2", "1.2.0+b1"));
        assertFalse(SemVer.estStrictementPlusRecente("1.1.9", "1.2.0"));
        // Malformed on either side is never newer.
        for (String bad : new String[] {null, "", "v9.0.0", "9.0", "9.0.0-", "9.0.0-rc..1",
                "9.0.0+", "2147483648.0.0", "9.0.0 "}) {
            // 2147483648 is Integer.MAX_VALUE plus one, so that major does not fit an int and is
            // refused.
            assertFalse(SemVer.estStrictementPlusRecente(bad, "1.0.0"), String.valueOf(bad));
        }
        // "dev" as the installed version does not parse, so nothing counts as newer than it.
        assertFalse(SemVer.estStrictementPlusRecente("9.0.0", "dev"));
    }
}
