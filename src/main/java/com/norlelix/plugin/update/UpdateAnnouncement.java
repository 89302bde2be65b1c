/*
 * Validates an untrusted JSON update block field by field and builds an announcement only when
 * every check passes. parse returns an Analyse that is a success carrying the announcement, a
 * rejection with a reason, or a silent result with a reason, the last used when the block is
 * missing or not an object, or names an unknown alg. Checks run in a fixed order and stop at the
 * first failure, so the reason names only the first bad field. The signature is decoded and
 * length-checked here; ManifestVerifier checks it cryptographically.
 */
package com.norlelix.plugin.update;

import com.norlelix.libs.gson.JsonElement;
import com.norlelix.libs.gson.JsonObject;

import java.net.URI;
import java.util.Base64;
import java.util.Locale;
import java.util.regex.Pattern;

public final class UpdateAnnouncement {

    public static final String ALG_ATTENDU = "ed25519-v1";

    private static final Pattern VERSION = Pattern.compile("^[0-9A-Za-z.+-]{1,64}$");
    private static final Pattern FILENAME = Pattern.compile("^[0-9A-Za-z._-]{1,64}$");
    /**
     * One to nine digits without a leading zero, at most 999,999,999, so Long.parseLong cannot
     * overflow; the 32 MiB cap is checked afterwards.
     */
    private static final Pattern TAILLE = Pattern.compile("^[1-9][0-9]{0,8}$");
    /**
     * Lowercase hex only; uppercase digits are rejected.
     */
    private static final Pattern SHA256 = Pattern.compile("^[0-9a-f]{64}$");
    private static final Pattern KEY_ID = Pattern.compile("^[0-9A-Za-z._-]{1,32}$");

    /**
     * 33,554,432 bytes.
     */
    private static final long TAILLE_MAX_CONTRAT = 32L * 1024 * 1024;

    /**
     * Ed25519 signatures are always 64 bytes.
     */
    private static final int TAILLE_SIGNATURE = 64;

    private final String keyId;
    private final String version;
    private final String filename;
    private final long size;
    private final String sha256;
    private final URI url;
    private final byte[] signature;

    private UpdateAnnouncement(String keyId, String version, String filename, long size,
                               String sha256, URI url, byte[] signature) {
        this.keyId = keyId;
        this.version = version;
        this.filename = filename;
        this.size = size;
        this.sha256 = sha256;
        this.url = url;
        this.signature = signature;
    }

    /**
     * The factories set exactly one of annonce and rejet; ok() is true only for succes, and only
     * silence sets ignoreSansBruit.
     */
    public record Analyse(UpdateAnnouncement annonce, String rejet, boolean ignoreSansBruit) {

        public boolean ok() {
            return annonce != null;
        }

        static Analyse succes(UpdateAnnouncement annonce) {
            return new Analyse(annonce, null, false);
        }

        static Analyse rejet(String raison) {
            return new Analyse(null, raison, false);
        }

        static Analyse silence(String raison) {
            return new Analyse(null, raison, true);
        }
    }

    public static Analyse parse(JsonElement element, UrlPolicy politique) {
        if (element == null || !element.isJsonObject()) {
            return Analyse.silence("bloc update absent ou non objet");
        }
        JsonObject bloc = element.getAsJsonObject();

        // A missing alg is rejected, while a present but different one, e.g. "ed25519-v2", is
        // silent.
        String alg = texte(bloc, "alg");
        if (alg == null) {
            return Analyse.rejet("champ alg manquant");
        }
        if (!ALG_ATTENDU.equals(alg)) {
            return Analyse.silence("algorithme inconnu (" + alg + ")");
        }

        String keyId = texte(bloc, "keyId");
        // texte trims, so " k1 " is matched and stored as "k1".
        if (keyId == null || !KEY_ID.matcher(keyId).matches()) {
            return Analyse.rejet("keyId absent ou invalide");
        }
        String version = texte(bloc, "version");
        if (version == null || !VERSION.matcher(version).matches()) {
            return Analyse.rejet("version absente ou invalide");
        }
        String filename = texte(bloc, "filename");
        // The extension test ignores case, so "Plugin.JAR" passes and is kept as written.
        if (filename == null
                || !FILENAME.matcher(filename).matches()
                || !filename.toLowerCase(Locale.ROOT).endsWith(".jar")) {
            return Analyse.rejet("filename absent ou invalide");
        }
        // size must be a JSON number: 1024 passes, while the string "1024", -5 or 0 fail.
        String tailleBrute = nombreBrut(bloc, "size");
        if (tailleBrute == null || !TAILLE.matcher(tailleBrute).matches()) {
            return Analyse.rejet("size absente ou invalide");
        }
        long size = Long.parseLong(tailleBrute);
        if (size > TAILLE_MAX_CONTRAT) {
            return Analyse.rejet("size au-dela du plafond du contrat (32 Mio)");
        }
        String sha256 = texte(bloc, "sha256");
        if (sha256 == null || !SHA256.matcher(sha256).matches()) {
            return Analyse.rejet("sha256 absent ou invalide (hexa minuscule, 64 caracteres)");
        }

        String urlBrute = texte(bloc, "url");
        // The URL must satisfy the given UrlPolicy; a null policy rejects every URL.
        URI url = urlAcceptable(urlBrute, politique);
        if (url == null) {
            return Analyse.rejet("url absente, non HTTPS, ou hors du domaine de l'API");
        }

        String signatureBrute = texte(bloc, "signature");
        if (signatureBrute == null) {
            return Analyse.rejet("signature manquante");
        }
        byte[] signature;
        try {
            // The standard decoder rejects URL-safe characters and inner whitespace.
            signature = Base64.getDecoder().decode(signatureBrute);
        } catch (IllegalArgumentException e) {
            return Analyse.rejet("signature non decodable en base64 standard");
        }
        if (signature.length != TAILLE_SIGNATURE) {
            return Analyse.rejet("signature de " + signature.length + " octets au lieu de " + TAILLE_SIGNATURE);
        }

        return Analyse.succes(new UpdateAnnouncement(
                keyId, version, filename, size, sha256, url, signature));
    }

    private static URI urlAcceptable(String brute, UrlPolicy politique) {
        if (brute == null || brute.isEmpty() || politique == null) {
            return null;
        }
        URI uri;
        try {
            // URI.create throws IllegalArgumentException on any syntax error.
            uri = URI.create(brute);
        } catch (IllegalArgumentException e) {
            return null;
        }
        return politique.accepte(uri) ? uri : null;
    }

    private static String texte(JsonObject bloc, String champ) {
        if (!bloc.has(champ)) {
            return null;
        }
        JsonElement valeur = bloc.get(champ);
        // Numbers, booleans, JSON null, arrays and objects all read as absent.
        if (!valeur.isJsonPrimitive() || !valeur.getAsJsonPrimitive().isString()) {
            return null;
        }
        String texte = valeur.getAsString();
        return texte == null ? null : texte.trim();
    }

    private static String nombreBrut(JsonObject bloc, String champ) {
        if (!bloc.has(champ)) {
            return null;
        }
        JsonElement valeur = bloc.get(champ);
        if (!valeur.isJsonPrimitive() || !valeur.getAsJsonPrimitive().isNumber()) {
            return null;
        }
        return valeur.getAsJsonPrimitive().getAsNumber().toString();
    }

    public String keyId() { return keyId; }
    public String version() { return version; }
    public String filename() { return filename; }
    public long size() { return size; }
    public String sha256() { return sha256; }
    public URI url() { return url; }
    /**
     * Returns a copy, so callers cannot alter the stored signature bytes.
     */
    public byte[] signature() { return signature.clone(); }
}
