/*
 * Decides whether a download URL may be used, relative to one API host. A URL passes when its host
 * equals the API host or shares its registrable domain, found with Guava's InternetDomainName, and
 * its scheme is https. Plain http passes only when the API host and the URL host are both loopback
 * names. With no API host, from aucune or a null or blank host, every URL is rejected.
 */
package com.norlelix.plugin.update;

import com.google.common.net.InternetDomainName;

import java.net.URI;
import java.util.Locale;

public final class UrlPolicy {

    private final String hoteApi;
    private final String domaineApi;
    private final boolean dev;

    private UrlPolicy(String hoteApi) {
        this.hoteApi = hoteApi;
        this.domaineApi = domaineDeBase(hoteApi);
        this.dev = estLoopback(hoteApi);
    }

    public static UrlPolicy pourApi(URI ingestUri) {
        return pourHote(ingestUri == null ? null : ingestUri.getHost());
    }

    public static UrlPolicy pourHote(String hote) {
        // The host is trimmed and lowercased, so "API.Example.com " becomes "api.example.com".
        return new UrlPolicy(hote == null || hote.isBlank()
                ? null : hote.trim().toLowerCase(Locale.ROOT));
    }

    public static UrlPolicy aucune() {
        return new UrlPolicy(null);
    }

    public String hoteApi() {
        return hoteApi;
    }

    public boolean accepte(URI uri) {
        if (uri == null || !uri.isAbsolute() || uri.getHost() == null || hoteApi == null) {
            return false;
        }
        String hote = uri.getHost().toLowerCase(Locale.ROOT);
        String schema = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
        if (!memeDomaine(hote)) {
            return false;
        }
        if ("https".equals(schema)) {
            return true;
        }
        return "http".equals(schema) && dev && estLoopback(hote);
    }

    private boolean memeDomaine(String hote) {
        if (hote.equals(hoteApi)) {
            return true;
        }
        if (dev) {
            return estLoopback(hote);
        }
        String domaine = domaineDeBase(hote);
        return domaine != null && domaine.equals(domaineApi);
    }

    // Keeps the label just under the public suffix: the domain its owner registered.
    private static String domaineDeBase(String hote) {
        // Example: "dl.example.com" gives "example.com", "dl.example.co.uk" gives "example.co.uk".
        // "localhost", an IP address or a host under no known suffix stays as is.
        if (hote == null) {
            return null;
        }
        try {
            InternetDomainName nom = InternetDomainName.from(hote);
            return nom.isUnderPublicSuffix() ? nom.topPrivateDomain().toString() : hote;
        } catch (IllegalArgumentException e) {
            return hote;
        }
    }

    private static boolean estLoopback(String hote) {
        // Java's URI.getHost keeps brackets around IPv6 addresses, hence "[::1]"; "::1" matches a
        // host given to pourHote without brackets.
        return "localhost".equals(hote) || "127.0.0.1".equals(hote)
                || "[::1]".equals(hote) || "::1".equals(hote);
    }
}
