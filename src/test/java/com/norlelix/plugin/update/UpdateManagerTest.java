/*
 * Tests how UpdateManager handles a signed update announcement against an HTTP server on the
 * loopback address. The server is started once for the whole class, answers any path with the same
 * 5000 pseudo-random bytes and counts its requests. An Ed25519 key pair generated at start signs
 * each announcement, and the manager is built to trust that public key and to accept URLs on
 * 127.0.0.1. Each test builds a fresh manager over its own temporary directory, passes an
 * announcement to onAnnouncement and calls awaitIdle, which must return true. It then checks the
 * resulting state, the posed jar, the record file and the staging directory.
 */
package com.norlelix.plugin.update;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norlelix.libs.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Download, check and posing of a signed announcement, against a local HTTP server. */
class UpdateManagerTest {

    /**
     * This is the body of every response. It is filled once from a fixed seed in serve, so each
     * run serves the same bytes and the tests can compute their digest.
     */
    static final byte[] JAR = new byte[5000];
    /**
     * Shared by all tests in the class and never reset, so a test compares the count before and
     * after its own work rather than expecting a fixed number.
     */
    static final AtomicInteger REQUESTS = new AtomicInteger();
    static HttpServer server;
    static KeyPair keys;

    @TempDir
    Path dir;

    @BeforeAll
    static void serve() throws Exception {
        new Random(7).nextBytes(JAR);
        keys = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
        // Port 0 lets the system choose a free loopback port, which signed reads back through
        // getAddress; backlog 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // The path is never read, so any URL on this server gets the same body, whatever filename
        // an announcement names.
        server.createContext("/", ex -> {
            REQUESTS.incrementAndGet();
            ex.sendResponseHeaders(200, JAR.length);
            ex.getResponseBody().write(JAR);
            ex.close();
        });
        server.start();
    }

    @AfterAll
    static void stop() {
        server.stop(0);
    }

    UpdateManager manager() {
        Logger quiet = Logger.getAnonymousLogger();
        quiet.setUseParentHandlers(false);
        // The current version 1.0.0 and jar name Norlelix-1.0.0.jar set here are what the tests
        // compare against: 0.9.0 counts as older, and a download is expected under update/ with
        // this name. Only the test public key, under id t1, is trusted, and the URL policy is
        // built for host 127.0.0.1.
        return new UpdateManager(quiet, "1.0.0", "Norlelix-1.0.0.jar", dir.resolve("update"),
                dir.resolve("Norlelix/update-staging"), true, 1, false, true,
                ManifestVerifier.depuis(List.of(new UpdateKeys.EmbeddedKey("t1",
                        Base64.getEncoder().encodeToString(keys.getPublic().getEncoded())))),
                UrlPolicy.pourHote("127.0.0.1"));
    }

    /** An announcement signed by the test key. */
    static JsonObject signed(String version, long size, String sha256) throws Exception {
        String filename = "Norlelix-" + version + ".jar";
        Signature signature = Signature.getInstance("Ed25519");
        signature.initSign(keys.getPrivate());
        // The signature covers the canonical manifest of version, filename, size and digest, so
        // the block below must carry these same four values. A caller can pass a size or digest
        // that does not match the served bytes and still get a valid signature, which lets the
        // later checks be tested.
        signature.update(ManifestVerifier.manifesteCanonique(version, filename, size, sha256)
                .getBytes(StandardCharsets.US_ASCII));
        JsonObject bloc = UpdateAnnouncementTest.bloc(Base64.getEncoder().encodeToString(signature.sign()));
        bloc.addProperty("version", version);
        bloc.addProperty("filename", filename);
        bloc.addProperty("size", size);
        bloc.addProperty("sha256", sha256);
        bloc.addProperty("url", "http://127.0.0.1:" + server.getAddress().getPort() + "/" + filename);
        return bloc;
    }

    static String sha256(byte[] bytes) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
    }

    @Test
    void newerSignedVersionIsDownloadedCheckedAndPosedUnderTheTargetName() throws Exception {
        try (UpdateManager updates = manager()) {
            updates.onAnnouncement(signed("1.1.0", JAR.length, sha256(JAR)));
            assertTrue(updates.awaitIdle(10_000));
            assertEquals(UpdateState.EN_ATTENTE_REDEMARRAGE, updates.state());
            // The new 1.1.0 jar is written under the current jar name, not under
            // Norlelix-1.1.0.jar.
            assertArrayEquals(JAR, Files.readAllBytes(dir.resolve("update/Norlelix-1.0.0.jar")));
            assertTrue(Files.readString(dir.resolve("Norlelix/update-posee.json")).contains("\"version\":\"1.1.0\""));
            // File.list gives null for a missing directory, and List.of then throws, so this line
            // also requires the staging directory to exist and to be empty.
            assertEquals(List.of(), List.of(dir.resolve("Norlelix/update-staging").toFile().list()));
        }
    }

    @Test
    void downloadNotMatchingTheSignedDigestIsDeletedAndReported() throws Exception {
        try (UpdateManager updates = manager()) {
            // The digest of 5000 zero bytes is validly signed but differs from the digest of the
            // served random bytes, so only a check made after download can catch it.
            updates.onAnnouncement(signed("1.1.0", JAR.length, sha256(new byte[JAR.length])));
            assertTrue(updates.awaitIdle(10_000));
            assertEquals(UpdateState.ECHEC, updates.state());
            assertTrue(updates.describeDetail().contains("derniere erreur     : empreinte non conforme (1 tentative(s))"));
            assertFalse(Files.exists(dir.resolve("update/Norlelix-1.0.0.jar")));
            assertEquals(List.of(), List.of(dir.resolve("Norlelix/update-staging").toFile().list()));
        }
    }

    @Test
    void olderOrOversizeVersionIsRefusedWithoutRequest() throws Exception {
        // Read before the manager exists, so the final comparison counts only requests made by
        // this test.
        int before = REQUESTS.get();
        try (UpdateManager updates = manager()) {
            updates.onAnnouncement(signed("0.9.0", JAR.length, sha256(JAR)));
            // The size is 1024 * 1024 + 1 = 1048577 bytes, one byte over 1 MiB. The version is
            // newer than 1.0.0, so the size alone is what must get this announcement refused.
            updates.onAnnouncement(signed("1.2.0", 1024 * 1024 + 1, sha256(JAR)));
            assertTrue(updates.awaitIdle(10_000));
            assertEquals(UpdateState.AU_REPOS, updates.state());
        }
        assertEquals(before, REQUESTS.get());
    }
}
