/*
 * Signs a canonical manifest with a freshly generated Ed25519 key pair and trusts only its public
 * key, under id t1. ManifestVerifier is then checked against announcements parsed by
 * UpdateAnnouncement under the shared test policy. verifier returns the id of the key that
 * verifies the signature, or null when none does.
 */
package com.norlelix.plugin.update;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norlelix.libs.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ManifestVerifierTest {

    private static KeyPair paire;
    private static ManifestVerifier verificateur;
    private static JsonObject signe;

    @BeforeAll
    static void signer() throws Exception {
        // The key pair is generated on each run.
        paire = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
        // The public key is given as base64 of getEncoded, which is the X.509 encoding for Java
        // public keys.
        verificateur = ManifestVerifier.depuis(List.of(new UpdateKeys.EmbeddedKey("t1",
                Base64.getEncoder().encodeToString(paire.getPublic().getEncoded()))));
        Signature signature = Signature.getInstance("Ed25519");
        signature.initSign(paire.getPrivate());
        // The signed bytes are the ASCII canonical text of version, filename, size and sha256, the
        // same values bloc writes.
        signature.update(ManifestVerifier.manifesteCanonique(
                "1.2.0", "Norlelix-1.2.0.jar", 1024, UpdateAnnouncementTest.SHA)
                .getBytes(StandardCharsets.US_ASCII));
        // bloc wraps the signature with the other fields of a valid block.
        signe = UpdateAnnouncementTest.bloc(Base64.getEncoder().encodeToString(signature.sign()));
    }

    private static UpdateAnnouncement annonce(JsonObject bloc) {
        UpdateAnnouncement.Analyse analyse = UpdateAnnouncement.parse(bloc, UpdateAnnouncementTest.POLITIQUE);
        // Fails the test with the rejection reason if the block does not parse.
        assertTrue(analyse.ok(), analyse.rejet());
        return analyse.annonce();
    }

    @Test
    void goodSignatureReturnsTheKeyId() {
        assertEquals("t1", verificateur.verifier(annonce(signe)));
    }

    @Test
    void anyTamperedSignedFieldFails() {
        // Each alteration changes one signed field on a copy but keeps the block valid for
        // parsing, so only the signature check can fail.
        String[][] alterations = {
                {"version", "1.2.1"}, {"filename", "Norlelix-1.2.1.jar"},
                {"sha256", "f" + UpdateAnnouncementTest.SHA.substring(1)}};
        for (String[] alteration : alterations) {
            JsonObject bloc = signe.deepCopy();
            bloc.addProperty(alteration[0], alteration[1]);
            assertNull(verificateur.verifier(annonce(bloc)), alteration[0]);
        }
        JsonObject bloc = signe.deepCopy();
        // size is numeric, so it is altered outside the string table.
        bloc.addProperty("size", 1025);
        assertNull(verificateur.verifier(annonce(bloc)), "size");
    }

    @Test
    void embeddedKeysLoadButDoNotTrustTheTestKey() {
        // The embedded keys load, but none matches this run's key, and an empty key list verifies
        // nothing.
        ManifestVerifier embarque = ManifestVerifier.embarque();
        assertFalse(embarque.sansCle());
        assertEquals(UpdateKeys.PUBLIC_KEYS.size(), embarque.nombreDeCles());
        assertNull(embarque.verifier(annonce(signe)));
        assertNull(ManifestVerifier.depuis(List.of()).verifier(annonce(signe)));
    }
}
