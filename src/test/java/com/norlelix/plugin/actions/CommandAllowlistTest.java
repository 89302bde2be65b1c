/*
 * Checks CommandAllowlist.reject, which returns null to allow a command and a non-null reason to
 * refuse it, across root matching, deny list, namespaces, chaining and empty input.
 */
package com.norlelix.plugin.actions;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import org.junit.jupiter.api.Test;

class CommandAllowlistTest {

    // Denied roots are listed on purpose: the deny list must still win.
    private final CommandAllowlist allowlist =
            new CommandAllowlist(List.of("/Foo", "crate", "give", "op", "minecraft:give"));

    @Test
    void allowedRootPassesWhateverItsCaseOrSlash() {
        // Case and any number of leading slashes are ignored on both sides and surrounding spaces
        // are trimmed, so /Foo in the list matches foo.
        assertNull(allowlist.reject("foo"));
        assertNull(allowlist.reject("/Foo x"));
        assertNull(allowlist.reject("  //CRATE key @p  "));
    }

    @Test
    void denyListBeatsAllowlist() {
        assertNotNull(allowlist.reject("give @p diamond 64"));
        assertNotNull(allowlist.reject("/OP Steve"));
    }

    @Test
    void namespacedRootsAreRefused() {
        assertNotNull(allowlist.reject("minecraft:give @p diamond"));
        assertNotNull(allowlist.reject("/essentials:foo"));
    }

    @Test
    void chainingAndLineBreaksAreRefused() {
        for (String cmd : List.of("foo a;op me", "foo a && op me", "foo a || op me",
                "foo a | op me", "foo a\nop me", "foo a\rop me")) {
            assertNotNull(allowlist.reject(cmd), cmd);
        }
    }

    @Test
    void outsideAllowlistOrEmptyIsRefused() {
        assertNotNull(allowlist.reject("bar"));
        // foobar x is refused although foo is allowed: the whole root word must match, not a
        // prefix.
        assertNotNull(allowlist.reject("foobar x"));
        assertNotNull(allowlist.reject("   "));
        assertNotNull(allowlist.reject(null));
        // A null list allows nothing.
        assertNotNull(new CommandAllowlist(null).reject("foo"));
    }
}
