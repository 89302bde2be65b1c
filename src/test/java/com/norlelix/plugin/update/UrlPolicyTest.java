/*
 * Checks which download URLs UrlPolicy.accepte lets through for three kinds of policy: one built
 * from a remote API URI, one built for a loopback host, and the empty policies from aucune and
 * from a null API URI.
 */
package com.norlelix.plugin.update;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;

import org.junit.jupiter.api.Test;

class UrlPolicyTest {

    private static boolean accepte(UrlPolicy politique, String url) {
        return politique.accepte(URI.create(url));
    }

    @Test
    void httpsOnApiHostOrItsBaseDomain() {
        UrlPolicy politique = UrlPolicy.pourApi(URI.create("https://api.example.com/ingest"));
        assertTrue(accepte(politique, "https://api.example.com/dl/a.jar"));
        // Host comparison ignores case, a port other than the default is allowed, and a sibling
        // subdomain of the API's base domain passes.
        assertTrue(accepte(politique, "https://CDN.Example.com:8443/a.jar"));
        assertTrue(accepte(politique, "https://example.com/a.jar"));

        assertFalse(accepte(politique, "https://evil.com/a.jar"));
        // Only a real dot-separated suffix counts, so a host that merely begins with the base
        // domain is refused.
        assertFalse(accepte(politique, "https://example.com.evil.com/a.jar"));
        // The part before @ is user info, so the host of this URI is evil.com.
        assertFalse(accepte(politique, "https://api.example.com@evil.com/a.jar"));
        // Plain http is refused for a remote API, even on the API's own host.
        assertFalse(accepte(politique, "http://api.example.com/a.jar"));
        assertFalse(accepte(politique, "ftp://api.example.com/a.jar"));
        // A relative reference has no scheme or host, so it is refused.
        assertFalse(accepte(politique, "/a.jar"));
        // A remote API never allows loopback targets.
        assertFalse(accepte(politique, "http://localhost/a.jar"));
        assertFalse(accepte(politique, "https://127.0.0.1/a.jar"));
    }

    @Test
    void countrySuffixOrIpAddressIsNoSharedDomain() {
        // The shared base here is example.co.uk, not co.uk, so another name under co.uk is
        // refused.
        UrlPolicy anglaise = UrlPolicy.pourApi(URI.create("https://api.example.co.uk/ingest"));
        assertTrue(accepte(anglaise, "https://cdn.example.co.uk/a.jar"));
        assertFalse(accepte(anglaise, "https://evil.co.uk/a.jar"));

        // With an IP address as the API host, only that exact address is accepted, because
        // addresses get no shared-domain rule.
        UrlPolicy adresse = UrlPolicy.pourApi(URI.create("https://203.0.113.7/ingest"));
        assertTrue(accepte(adresse, "https://203.0.113.7/a.jar"));
        assertFalse(accepte(adresse, "https://198.51.113.7/a.jar"));
    }

    @Test
    void plainHttpOnlyWhenApiAndTargetAreLoopback() {
        // For a loopback host, each loopback form (name, IPv4, IPv6) is accepted over http or
        // https, and any other host is refused.
        UrlPolicy politique = UrlPolicy.pourHote("localhost");
        assertTrue(accepte(politique, "http://localhost:8080/a.jar"));
        assertTrue(accepte(politique, "http://127.0.0.1:8080/a.jar"));
        assertTrue(accepte(politique, "https://[::1]/a.jar"));
        assertFalse(accepte(politique, "http://example.com/a.jar"));
        assertFalse(accepte(politique, "https://example.com/a.jar"));
    }

    @Test
    void noPolicyRefusesEverything() {
        assertFalse(accepte(UrlPolicy.aucune(), "https://api.example.com/a.jar"));
        assertFalse(accepte(UrlPolicy.aucune(), "http://localhost/a.jar"));
        assertFalse(accepte(UrlPolicy.pourApi(null), "https://api.example.com/a.jar"));
    }
}
