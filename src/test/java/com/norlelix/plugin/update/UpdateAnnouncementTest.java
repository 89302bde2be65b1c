/*
 * Tests UpdateAnnouncement.parse on update blocks built by bloc, under a policy for host
 * api.example.com. avec copies the valid block and replaces or removes one field with a JSON
 * literal, so each case changes exactly one thing. assertRejete requires a rejection that is
 * reported, not one ignored silently; only an unknown alg or a null block are ignored silently
 * here. ManifestVerifierTest reuses bloc, SHA and POLITIQUE, so changing them changes what it
 * signs.
 */
package com.norlelix.plugin.update;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norlelix.libs.gson.JsonObject;
import com.norlelix.libs.gson.JsonParser;

import java.util.Base64;

import org.junit.jupiter.api.Test;

class UpdateAnnouncementTest {

    /**
     * The valid block's URL, on dl.example.com, passes this policy.
     */
    static final UrlPolicy POLITIQUE = UrlPolicy.pourHote("api.example.com");
    /**
     * 64 lowercase hex digits, the length of a SHA-256 hex digest.
     */
    static final String SHA = "0123456789abcdef".repeat(4);

    /** A valid block; signature is the base64 of 64 bytes. */
    static JsonObject bloc(String signatureBase64) {
        JsonObject bloc = new JsonObject();
        bloc.addProperty("alg", "ed25519-v1");
        bloc.addProperty("keyId", "t1");
        bloc.addProperty("version", "1.2.0");
        bloc.addProperty("filename", "Norlelix-1.2.0.jar");
        bloc.addProperty("size", 1024);
        bloc.addProperty("sha256", SHA);
        bloc.addProperty("url", "https://dl.example.com/Norlelix-1.2.0.jar");
        bloc.addProperty("signature", signatureBase64);
        return bloc;
    }

    /**
     * 64 zero bytes pass parse, which checks only the form of the signature; real signatures are
     * checked in ManifestVerifierTest.
     */
    private static final JsonObject VALIDE = bloc(Base64.getEncoder().encodeToString(new byte[64]));

    /** The valid block with one field replaced by a JSON literal, or removed when null. */
    private static UpdateAnnouncement.Analyse avec(String champ, String json) {
        JsonObject copie = VALIDE.deepCopy();
        // Removed first so the replacement is added fresh; with null the field simply stays
        // absent.
        copie.remove(champ);
        if (json != null) {
            copie.add(champ, JsonParser.parseString(json));
        }
        return UpdateAnnouncement.parse(copie, POLITIQUE);
    }

    private static void assertRejete(String champ, String json) {
        UpdateAnnouncement.Analyse analyse = avec(champ, json);
        assertFalse(analyse.ok(), champ + "=" + json);
        assertFalse(analyse.ignoreSansBruit(), champ + "=" + json);
    }

    @Test
    void validBlockIsAccepted() {
        UpdateAnnouncement.Analyse analyse = UpdateAnnouncement.parse(VALIDE, POLITIQUE);
        assertTrue(analyse.ok(), analyse.rejet());
        assertEquals(1024, analyse.annonce().size());
        // The extension's case is not enforced: ".JAR" passes.
        assertTrue(avec("filename", "\"Plugin.JAR\"").ok());
        // 33554432 is 32 MiB, the largest size accepted; one more is refused below.
        assertTrue(avec("size", "33554432").ok());
    }

    @Test
    void missingAlgIsRejectedButUnknownAlgIsSilent() {
        assertRejete("alg", null);
        UpdateAnnouncement.Analyse inconnu = avec("alg", "\"ed448-v2\"");
        assertFalse(inconnu.ok());
        assertTrue(inconnu.ignoreSansBruit());
        // A null block is also ignored silently.
        assertTrue(UpdateAnnouncement.parse(null, POLITIQUE).ignoreSansBruit());
    }

    @Test
    void fieldPatterns() {
        // size: 1..9 plain digits, at most 32 MiB.
        for (String size : new String[] {null, "0", "-1", "1024.0", "1e3", "\"1024\"", "33554433"}) {
            // Covers absence, zero, a negative, a decimal, an exponent, a quoted string and 32 MiB
            // plus one.
            assertRejete("size", size);
        }
        // Uppercase hex and 63 digits are both refused.
        assertRejete("sha256", "\"" + SHA.toUpperCase() + "\"");
        assertRejete("sha256", "\"" + SHA.substring(1) + "\"");
        assertRejete("filename", "\"Norlelix-1.2.0.zip\"");
        // A path segment in filename is refused.
        assertRejete("filename", "\"../Norlelix.jar\"");
        assertRejete("version", "\"1.2.0 beta\"");
        assertRejete("keyId", null);
    }

    @Test
    void urlMustPassThePolicy() {
        assertRejete("url", "\"http://dl.example.com/a.jar\"");
        assertRejete("url", "\"https://evil.com/a.jar\"");
        assertRejete("url", "\"not a url\"");
        assertRejete("url", null);
        // UrlPolicy.aucune accepts no URL, so even the valid block fails.
        assertFalse(UpdateAnnouncement.parse(VALIDE, UrlPolicy.aucune()).ok());
    }

    @Test
    void signatureMustBeStandardBase64Of64Bytes() {
        assertRejete("signature", null);
        // 63 and 65 bytes are refused; only exactly 64 pass.
        assertRejete("signature", "\"" + Base64.getEncoder().encodeToString(new byte[63]) + "\"");
        assertRejete("signature", "\"" + Base64.getEncoder().encodeToString(new byte[65]) + "\"");
        assertRejete("signature", "\"pas du base64 !\"");
        // URL-safe alphabet ('-' and '_') is refused.
        byte[] octets = new byte[64];
        // Bytes of 0xfb make the encoding contain '-' and '_', which standard base64 does not
        // allow.
        java.util.Arrays.fill(octets, (byte) 0xfb);
        assertRejete("signature", "\"" + Base64.getUrlEncoder().encodeToString(octets) + "\"");
    }
}
