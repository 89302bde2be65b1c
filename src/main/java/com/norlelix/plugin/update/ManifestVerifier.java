/*
 * Checks an update announcement's Ed25519 signature over a canonical text manifest built from its
 * fields. Keys are loaded once in depuis, which embarque feeds with UpdateKeys.PUBLIC_KEYS;
 * entries that are blank or fail to decode or parse are dropped without error, so a verifier may
 * hold fewer keys than given, even none. verifier rebuilds the manifest bytes, tries the announced
 * key before the others, and returns the id of the first key that accepts the signature, or null.
 */
package com.norlelix.plugin.update;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

public final class ManifestVerifier {

    private static final String ALGORITHME = "Ed25519";

    private static final String ENTETE = "norlelix-collector-manifest-v1";

    private final List<CleVerifiee> cles;

    private ManifestVerifier(List<CleVerifiee> cles) {
        // Immutable copy, so later changes to the caller's list do not reach this verifier.
        this.cles = List.copyOf(cles);
    }

    private record CleVerifiee(String keyId, PublicKey cle) {}

    public static ManifestVerifier embarque() {
        return depuis(UpdateKeys.PUBLIC_KEYS);
    }

    public static ManifestVerifier depuis(List<UpdateKeys.EmbeddedKey> brutes) {
        List<CleVerifiee> chargees = new ArrayList<>(brutes.size());
        for (UpdateKeys.EmbeddedKey brute : brutes) {
            PublicKey cle = charger(brute.spkiBase64());
            if (cle != null) {
                chargees.add(new CleVerifiee(brute.keyId(), cle));
            }
        }
        return new ManifestVerifier(chargees);
    }

    /**
     * Returns null instead of throwing on blank text, invalid base64 or bytes that are not an
     * Ed25519 public key.
     */
    private static PublicKey charger(String spkiBase64) {
        if (spkiBase64 == null || spkiBase64.isBlank()) {
            return null;
        }
        try {
            byte[] der = Base64.getDecoder().decode(spkiBase64.trim());
            return KeyFactory.getInstance(ALGORITHME).generatePublic(new X509EncodedKeySpec(der));
        } catch (IllegalArgumentException | GeneralSecurityException e) {
            return null;
        }
    }

    public boolean sansCle() {
        return cles.isEmpty();
    }

    public int nombreDeCles() {
        return cles.size();
    }

    /**
     * These exact bytes are what the signature covers: changing the header, field order or
     * separators makes every existing signature fail. Example: version "1.2.0", filename "a.jar",
     * size 10 gives
     * "norlelix-collector-manifest-v1\nversion=1.2.0\nfilename=a.jar\nsize=10\nsha256=" plus the
     * hash, with no trailing newline.
     */
    public static String manifesteCanonique(String version, String filename, long size, String sha256) {
        return ENTETE + "\nversion=" + version + "\nfilename=" + filename + "\nsize=" + size + "\nsha256=" + sha256;
    }

    public String verifier(UpdateAnnouncement annonce) {
        // No keys or no announcement gives the same null as a failed check.
        if (annonce == null || cles.isEmpty()) {
            return null;
        }
        // Fields coming from UpdateAnnouncement.parse passed ASCII-only patterns, so US_ASCII
        // encodes them without loss.
        byte[] manifeste = manifesteCanonique(
                annonce.version(), annonce.filename(), annonce.size(), annonce.sha256())
                .getBytes(StandardCharsets.US_ASCII);
        byte[] signature = annonce.signature();
        // The returned id is the key that verified, which can differ from the announced keyId.
        for (CleVerifiee candidate : ordonner(annonce.keyId())) {
            if (verifieAvec(candidate.cle(), manifeste, signature)) {
                return candidate.keyId();
            }
        }
        return null;
    }

    // Announced key first, then every other embedded key.
    private List<CleVerifiee> ordonner(String keyId) {
        // A null or unknown keyId matches nothing in the first loop, so all keys come from the
        // second loop in their stored order.
        List<CleVerifiee> ordre = new ArrayList<>(cles.size());
        for (CleVerifiee candidate : cles) {
            if (candidate.keyId().equals(keyId)) {
                ordre.add(candidate);
            }
        }
        for (CleVerifiee candidate : cles) {
            if (!candidate.keyId().equals(keyId)) {
                ordre.add(candidate);
            }
        }
        return ordre;
    }

    /**
     * A fresh Signature per call; any exception, including a bad key or signature length, counts
     * as a failed check.
     */
    private static boolean verifieAvec(PublicKey cle, byte[] manifeste, byte[] signature) {
        try {
            Signature verificateur = Signature.getInstance(ALGORITHME);
            verificateur.initVerify(cle);
            verificateur.update(manifeste);
            return verificateur.verify(signature);
        } catch (GeneralSecurityException | RuntimeException e) {
            return false;
        }
    }
}
