/*
 * Holds a fixed, immutable list of two public keys, each with an identifier and base64 SPKI text,
 * with lookup by identifier.
 */
package com.norlelix.plugin.update;

import java.util.List;

public final class ClesPubliquesRelease {

    /**
     * Same text as UpdateAnnouncement.ALG_ATTENDU.
     */
    public static final String ALGORITHME = "ed25519-v1";

    public record ClePublique(String id, String spkiBase64) {}

    private static final List<ClePublique> TOUTES = List.of(
            new ClePublique("k1", "MCowBQYDK2VwAyEAEsPYyoxjbc9SOx5kDEGR7rw5574gVm73PvUtPHPwZhk="),
            new ClePublique("k2", "MCowBQYDK2VwAyEA1dsLAyq4pwgLuu0Zq4U395IblfU9Qyr7vdaNf1C8mpQ="));

    private ClesPubliquesRelease() {}

    public static List<ClePublique> toutes() {
        return TOUTES;
    }

    /**
     * Linear scan in list order; returns null for an unknown or null id, since equals(null) is
     * false.
     */
    public static ClePublique parId(String id) {
        for (ClePublique cle : TOUTES) {
            if (cle.id().equals(id)) {
                return cle;
            }
        }
        return null;
    }
}
