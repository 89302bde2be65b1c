package com.norlelix.plugin.update;

import com.norlelix.libs.gson.JsonObject;
import com.norlelix.libs.gson.JsonParser;
import com.norlelix.plugin.PluginSettings;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Cycle de vie complet d'une mise a jour: telechargement vers un fichier temporaire dans le
 * dossier de staging, verification de la taille et de l'empreinte signees, puis pose dans
 * {@link #dossierMiseAJour} pour que le prochain demarrage du serveur charge la nouvelle version.
 *
 * <p>Une annonce refusee avant la planification (signature, version, activation, taille,
 * unicite) ne declenche aucune connexion.
 *
 * <p>Aucun remplacement a chaud: le jar pose s'installe au prochain redemarrage du serveur.
 *
 * <p>Les echecs de telechargement relancent avec un recul qui double a chaque echec jusqu'a un
 * plafond de six heures.
 */
public final class UpdateManager implements AutoCloseable {

    private static final String PREFIXE = "[maj] ";

    /** Recul entre deux essais pour la meme version, premier echec compris (~15 minutes). */
    private static final long RECUL_BASE_MILLIS = TimeUnit.MINUTES.toMillis(15);
    /** Recul maximal entre deux essais: jamais plus de six heures d'attente. */
    private static final long RECUL_MAX_MILLIS = TimeUnit.HOURS.toMillis(6);
    /** Recul minimal, meme apres la derive aleatoire. */
    private static final long RECUL_PLANCHER_MILLIS = TimeUnit.MINUTES.toMillis(1);
    /**
     * Apres autant d'echecs consecutifs sur la meme version cible, la tentative s'arrete, mais le
     * compteur est efface des qu'une <em>autre</em> version est annoncee.
     */
    private static final int ECHECS_AVANT_ABANDON = 5;

    /** Fichier temoin ecrit puis supprime pour prouver l'inscription du dossier cible. */
    private static final String FICHIER_TEMOIN = ".norlelix-write-test";
    /** Suffixe des telechargements en cours, dans le staging. */
    private static final String SUFFIXE_PART = ".part";
    /** Dossier sous le dossier plugin qui accueille les telechargements avant le move atomique. */
    private static final String DOSSIER_STAGING = "update-staging";
    /** Marqueur ecrit apres chaque pose: version, sha256 et cle de l'annonce qui a installe le jar. */
    private static final String FICHIER_POSEE = "update-posee.json";

    /** Le meme avis ne s'imprime qu'une fois par heure dans la session. */
    private static final long REPETITION_JOURNAL_MILLIS = TimeUnit.HOURS.toMillis(1);
    /** Bornage des cles du journal anti-repetition. */
    private static final int JOURNAL_CLES_MAX = 32;

    private static final Duration CONNEXION_TIMEOUT = Duration.ofSeconds(10);
    private static final Duration REQUETE_TIMEOUT = Duration.ofSeconds(120);
    private static final int TAILLE_TAMPON = 8192;

    private final Logger logger;
    private final String versionCourante;
    private final String nomCible;
    private final Path dossierMiseAJour;
    private final Path dossierStaging;

    private final boolean active;
    private final long tailleMaxOctets;
    private final boolean debug;
    private final ManifestVerifier verificateur;
    private final UrlPolicy politiqueUrl;
    /** Marqueur de pose, a cote du dossier de staging. */
    private final Path fichierPosee;

    private final ExecutorService executeur;
    private final ExecutorService executeurHttp;
    private final HttpClient http;

    private final AtomicBoolean enCours = new AtomicBoolean(false);
    private final AtomicBoolean ferme = new AtomicBoolean(false);
    private final AtomicInteger echecs = new AtomicInteger();

    private volatile UpdateState etat;
    /** Derniere version annoncee et verifiee, pour {@code /norlelix update}. */
    private volatile String versionAnnoncee;
    /** Cle qui a verifie la derniere annonce acceptee. */
    private volatile String cleUtilisee;
    /** Motif court du dernier echec, pour {@code /norlelix update}. */
    private volatile String derniereErreur;
    /** Version pour laquelle le compteur d'echecs et l'horloge s'appliquent. */
    private volatile String versionCible;
    /** Prochain instant, en millisecondes epoch, ou une tentative est autorisee. */
    private volatile long prochaineTentativeMillis;
    /** Cause irrecuperable de la session (aucune annonce ne reussira tant que le serveur tourne). */
    private volatile boolean causeIrrecuperable;

    /**
     * Insertion order with removeEldestEntry keeps at most 32 keys. An evicted key prints again at
     * its next use, even within the hour.
     */
    private final Map<String, Long> lignesEmises = Collections.synchronizedMap(
            new LinkedHashMap<String, Long>(16, 0.75f, false) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, Long> plusAncienne) {
                    return size() > JOURNAL_CLES_MAX;
                }
            });

    /** Construction depuis le plugin: dossiers et reglages resolus depuis le {@link PluginSettings}. */
    public static UpdateManager forPlugin(JavaPlugin plugin, PluginSettings settings, String nomCible,
                                          Path dossierMiseAJour) {
        return new UpdateManager(plugin.getLogger(), plugin.getDescription().getVersion(), nomCible,
                dossierMiseAJour, plugin.getDataFolder().toPath().resolve(DOSSIER_STAGING),
                settings.updatesEnabled(), settings.updateMaxSizeMb(), settings.debug(),
                settings.isPhoneHomeConfigured(), ManifestVerifier.embarque(),
                UrlPolicy.pourApi(settings.ingestUri()));
    }

    /** Constructeur complet, testable sans {@link JavaPlugin}. */
    public UpdateManager(Logger logger, String versionCourante, String nomCible, Path dossierMiseAJour,
                         Path dossierStaging, boolean active, int tailleMaxMio, boolean debug,
                         boolean phoneHomeConfigure, ManifestVerifier verificateur, UrlPolicy politiqueUrl) {
        this.logger = logger;
        this.versionCourante = versionCourante;
        this.nomCible = nomCible;
        this.dossierMiseAJour = dossierMiseAJour;
        this.dossierStaging = dossierStaging;
        this.active = active;
        // The long factors keep large MiB values from overflowing int. For example, 5 gives
        // 5,242,880 bytes. A setting of 0 rejects every announcement with a positive size.
        this.tailleMaxOctets = tailleMaxMio * 1024L * 1024L;
        this.debug = debug;
        this.verificateur = verificateur;
        this.politiqueUrl = politiqueUrl == null ? UrlPolicy.aucune() : politiqueUrl;
        Path parent = dossierStaging.getParent();
        // Without a parent, the marker is resolved inside the staging path itself.
        this.fichierPosee = (parent == null ? dossierStaging : parent).resolve(FICHIER_POSEE);

        // Fils daemon, arretes dans close(): shutdownNow coupe aussi la connexion en cours.
        this.executeur = Executors.newSingleThreadExecutor(fabrique("norlelix-update"));
        // HTTP work gets its own pool, so the single update thread stays free for the transfer
        // loop.
        this.executeurHttp = Executors.newCachedThreadPool(fabrique("norlelix-update-http"));
        // Redirects are never followed, so the downloaded URL is always the one checked by the URL
        // policy.
        this.http = HttpClient.newBuilder()
                .connectTimeout(CONNEXION_TIMEOUT)
                .followRedirects(HttpClient.Redirect.NEVER)
                .executor(executeurHttp)
                .build();

        this.etat = etatInitial(phoneHomeConfigure);
        if (etat == UpdateState.DESACTIVE) {
            logger.info(PREFIXE + "mise a jour automatique desactivee (updates.enabled: false dans config.yml).");
        }
        if (etat == UpdateState.ECHEC_DEFINITIF) {
            this.causeIrrecuperable = true;
            this.derniereErreur = "aucune cle publique embarquee";
            logger.warning(PREFIXE + "aucune cle publique n'est compilee dans ce jar: aucune annonce de mise a jour "
                    + "ne peut etre verifiee, donc aucune n'est acceptee. Mets a jour le jar a la main depuis "
                    + "https://plugin-downloads.example");
        }
        // Nettoyage puis relecture du marqueur en tache de fond, pour ne pas retarder l'enable.
        planifier(this::nettoyerStagingResiduel);
        planifier(this::relireEtatPose);
    }

    /**
     * Detecte au demarrage un jar deja pose dans le dossier de mise a jour par une session
     * precedente: il s'installera au redemarrage, le gestionnaire n'est donc pas au repos.
     * Efface le marqueur s'il ne designe plus aucun jar pose.
     */
    private void relireEtatPose() {
        Posee posee = lirePosee();
        if (posee == null) {
            return;
        }
        // The marker is trusted only while the jar it describes is still present. Otherwise it is
        // deleted as stale.
        if (nomCibleUtilisable() && Files.isRegularFile(dossierMiseAJour.resolve(nomCible))) {
            this.versionCible = posee.version();
            this.versionAnnoncee = posee.version();
            this.cleUtilisee = posee.keyId();
            // Only an idle state is upgraded. Disabled, inactive or final states keep their
            // meaning in status output.
            if (etat == UpdateState.AU_REPOS) {
                etat = UpdateState.EN_ATTENTE_REDEMARRAGE;
            }
            debug("un jar en version " + posee.version() + " est deja pose dans " + dossierMiseAJour.toAbsolutePath()
                    + ", il s'installera au prochain redemarrage");
        } else {
            // Deleting the stale marker lets a later jar be judged as unknown rather than as an
            // old version.
            supprimerSansBruit(fichierPosee);
        }
    }

    private UpdateState etatInitial(boolean phoneHomeConfigure) {
        if (!active) {
            return UpdateState.DESACTIVE;
        }
        if (verificateur.sansCle()) {
            return UpdateState.ECHEC_DEFINITIF;
        }
        if (!phoneHomeConfigure) {
            return UpdateState.INACTIF;
        }
        return UpdateState.AU_REPOS;
    }

    private static ThreadFactory fabrique(String nom) {
        // Daemon threads never keep the JVM alive if close() is not called.
        return runnable -> {
            Thread thread = new Thread(runnable, nom);
            thread.setDaemon(true);
            return thread;
        };
    }

    /**
     * Point d'entree du bloc {@code "update"}: ne doit rien faire de lourd ni planter.
     */
    public void onAnnouncement(JsonObject bloc) {
        try {
            traiter(bloc);
        } catch (RuntimeException e) {
            debug("bloc update ignore (erreur de traitement): " + e.getMessage());
        }
    }

    private void traiter(JsonObject bloc) {
        if (ferme.get() || verificateur.sansCle()) {
            return;
        }
        UpdateAnnouncement.Analyse analyse = UpdateAnnouncement.parse(bloc, politiqueUrl);
        if (!analyse.ok()) {
            if (!analyse.ignoreSansBruit()) {
                debug("annonce ignoree: " + analyse.rejet());
            }
            return;
        }
        UpdateAnnouncement annonce = analyse.annonce();

        // Signature AVANT toute autre decision: rien du contenu non authentifie ne sert a autre chose.
        String cle = verificateur.verifier(annonce);
        // A null result means no embedded key verified the announcement. Nothing below may use its
        // contents.
        if (cle == null) {
            avertirUneFois("signature", PREFIXE + "signature invalide pour la version "
                    + annonce.version() + ", annonce ignoree");
            return;
        }

        // Jamais de downgrade, jamais de reinstallation de la version deja installee.
        if (!SemVer.estStrictementPlusRecente(annonce.version(), versionCourante)) {
            debug("version " + annonce.version() + " ignoree: la version installee est " + versionCourante
                    + " (pas de downgrade, pas de reinstallation, abstention si un numero est malforme)");
            return;
        }

        // These are recorded even when updates are disabled, so status can report the available
        // version.
        this.versionAnnoncee = annonce.version();
        this.cleUtilisee = cle;

        if (!active) {
            this.etat = UpdateState.DESACTIVE;
            infoUneFois("desactivee:" + annonce.version(), PREFIXE + "version " + annonce.version()
                    + " disponible, mais la mise a jour automatique est desactivee "
                    + "(updates.enabled: false dans config.yml)");
            return;
        }
        if (causeIrrecuperable) {
            return;
        }
        // The size limit is enforced before any connection is opened.
        if (annonce.size() > tailleMaxOctets) {
            avertirUneFois("taille:" + annonce.version(), PREFIXE + "version " + annonce.version()
                    + " refusee: le jar annonce fait " + annonce.size() + " octets, au-dela du "
                    + "plafond de " + tailleMaxOctets + " octets (updates.max-size-mb). "
                    + "Aucune connexion n'a ete ouverte.");
            return;
        }
        // Une seule tentative a la fois.
        if (!enCours.compareAndSet(false, true)) {
            debug("une tentative est deja en vol, annonce ignoree");
            return;
        }
        if (!preparerCible(annonce)) {
            enCours.set(false);
            return;
        }

        etat = UpdateState.ANNONCEE;
        logger.info(PREFIXE + "version " + annonce.version() + " disponible (" + annonce.size()
                + " octets), telechargement en cours");
        logger.info(PREFIXE + "rien ne sera remplace a chaud: le jar sera installe au prochain "
                + "redemarrage du serveur, que tu choisis.");
        // The executor rejects tasks after close(). In that case nothing will ever release the
        // flag, so it is released here.
        if (!planifier(() -> executer(annonce))) {
            enCours.set(false);
        }
    }

    /**
     * Remet a zero le recul uniquement quand la version cible change: une annonce repetee d'une
     * version qui echoue deja ne casse donc pas l'espacement des tentatives.
     *
     * @return {@code false} si une tentative pour cette version n'est pas autorisee.
     */
    private boolean preparerCible(UpdateAnnouncement annonce) {
        // versionCible starts null, so the first accepted announcement always counts as a new
        // target and resets the failure count and clock.
        boolean nouvelleCible = !annonce.version().equals(versionCible);
        if (nouvelleCible) {
            versionCible = annonce.version();
            echecs.set(0);
            prochaineTentativeMillis = 0L;
            derniereErreur = null;
            if (etat == UpdateState.ECHEC_DEFINITIF) {
                etat = UpdateState.AU_REPOS;
            }
            return true;
        }
        // For a version already posed or already abandoned, repeating the same announcement never
        // retries. Only a different version clears this.
        if (etat == UpdateState.EN_ATTENTE_REDEMARRAGE || etat == UpdateState.ECHEC_DEFINITIF) {
            return false;
        }
        // The wall clock is compared to the epoch time set by echec(). Announcements arriving
        // before then are dropped, not queued.
        if (System.currentTimeMillis() < prochaineTentativeMillis) {
            debug("nouvelle tentative pour " + annonce.version() + " pas encore due");
            return false;
        }
        return true;
    }

    private void executer(UpdateAnnouncement annonce) {
        Path part = null;
        try {
            if (ferme.get()) {
                return;
            }
            // The name check runs on the worker, so a bad name is reported only once an
            // announcement is actually planned.
            if (!nomCibleUtilisable()) {
                // Pas un echec de telechargement: la session ne peut simplement pas installer.
                this.causeIrrecuperable = true;
                this.etat = UpdateState.ECHEC_DEFINITIF;
                this.derniereErreur = "nom de jar inattendu";
                logger.warning(PREFIXE + "le jar installe ne porte pas un nom exploitable (" + nomCible
                        + "): mise a jour automatique desactivee pour cette session.");
                return;
            }
            // Un dossier non inscriptible rend la session definitivement inapte a poser un jar.
            if (!sonderEcriture()) {
                return;
            }
            Path cible = dossierMiseAJour.resolve(nomCible);
            // Meme version precedemment posee mais jamais chargee (pas de redemarrage): rien a refaire.
            if (Files.isRegularFile(cible) && annonce.sha256().equals(empreinte(cible))) {
                reussite(annonce);
                logger.info(PREFIXE + "version " + annonce.version() + " deja prete, elle sera "
                        + "installee au prochain redemarrage");
                return;
            }
            // This is checked before downloading so a dominated announcement opens no connection.
            // It is checked again after verification because another session may have posed a jar
            // meanwhile.
            if (!peutEcraser(annonce, cible)) {
                return;
            }

            Files.createDirectories(dossierStaging);
            // A random name plus CREATE_NEW in telecharger() means a leftover .part can never be
            // reused or appended to.
            part = dossierStaging.resolve(UUID.randomUUID() + SUFFIXE_PART);
            etat = UpdateState.TELECHARGEMENT;
            debug("telechargement de " + annonce.url() + " vers " + part.toAbsolutePath());
            Telechargement obtenu = telecharger(annonce, part);

            etat = UpdateState.VERIFICATION;
            // Three independent checks: the bytes counted while streaming, the size actually on
            // disk, and the digest of what was written.
            if (obtenu.taille() != annonce.size() || Files.size(part) != annonce.size()
                    || !annonce.sha256().equals(obtenu.sha256())) {
                Files.deleteIfExists(part);
                avertirUneFois("empreinte:" + annonce.version(), PREFIXE + "le fichier telecharge ne "
                        + "correspond pas a l'empreinte signee, il est supprime");
                echec("empreinte non conforme");
                return;
            }

            // Le marqueur est relu juste avant l'ecriture pour ne jamais ecraser plus recent.
            if (!peutEcraser(annonce, cible)) {
                Files.deleteIfExists(part);
                return;
            }
            etat = UpdateState.ECRITURE;
            deplacer(part, cible, annonce);
            // After the move the temporary path no longer exists, so the finally block must not
            // treat it as a leftover.
            part = null;
            reussite(annonce);
            logger.info(PREFIXE + "version " + annonce.version() + " installee dans " + cible.toAbsolutePath());
            logger.info(PREFIXE + "elle prendra effet au prochain redemarrage du serveur.");
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            // An interruption from close() counts as a failure toward the abandon threshold, like
            // any network error.
            echec("arret du plugin pendant le telechargement");
        } catch (IOException | RuntimeException e) {
            echec(raisonCourte(e));
        } finally {
            // The finally block runs on every path, including early returns, so the .part is
            // removed and the in-flight flag is always released.
            supprimerSansBruit(part);
            enCours.set(false);
        }
    }

    private void reussite(UpdateAnnouncement annonce) {
        etat = UpdateState.EN_ATTENTE_REDEMARRAGE;
        versionCible = annonce.version();
        echecs.set(0);
        prochaineTentativeMillis = 0L;
        derniereErreur = null;
        // The marker is written last. If writing it fails, the jar stays posed without a record.
        enregistrerPosee(annonce);
    }

    /**
     * Ce que le marqueur dit du jar pose: version, empreinte et cle qui l'a verifie. Relu chaque
     * fois qu'un nouveau telechargement veut ecraser le fichier: c'est lui, et non la valeur en
     * memoire, qui decide si l'ecriture est une progression ou un retour en arriere.
     */
    private record Posee(String version, String sha256, String keyId) {
    }

    /**
     * {@code true} si rien n'occupe le dossier de mise a jour, ou si la version posee est
     * anterieure a celle annoncee. Un refus est journalise et met a jour l'etat.
     */
    private boolean peutEcraser(UpdateAnnouncement annonce, Path cible) {
        if (!Files.isRegularFile(cible)) {
            return true;
        }
        Posee posee = lirePosee();
        // A jar present with no readable marker is of unknown origin. It is never overwritten,
        // whatever version is announced.
        if (posee == null || posee.version() == null) {
            // No download runs any more: status shows the refusal, and the next announcement
            // checks again.
            etat = UpdateState.ECHEC;
            derniereErreur = "un jar inconnu occupe deja le dossier de mise a jour";
            avertirUneFois("posee-inconnue", PREFIXE + "un jar inconnu occupe deja "
                    + cible.toAbsolutePath() + ": il ne sera pas ecrase. Redemarre le serveur pour "
                    + "l'installer, ou supprime-le si tu ne sais pas d'ou il vient.");
            return false;
        }
        // Only a strictly newer version may replace the posed jar. An equal version with a
        // different digest is refused as well.
        if (SemVer.estStrictementPlusRecente(annonce.version(), posee.version())) {
            return true;
        }
        // La version deja posee est celle qui s'installera: l'etat la reflete.
        versionCible = posee.version();
        versionAnnoncee = posee.version();
        cleUtilisee = posee.keyId();
        etat = UpdateState.EN_ATTENTE_REDEMARRAGE;
        avertirUneFois("posee-domine", PREFIXE + "version " + annonce.version()
                + " refusee: la version " + posee.version() + " est deja posee dans "
                + cible.toAbsolutePath() + " et lui est superieure ou egale. Aucun retour en arriere.");
        return false;
    }

    private Posee lirePosee() {
        try {
            if (!Files.isRegularFile(fichierPosee)) {
                return null;
            }
            String texte = Files.readString(fichierPosee, StandardCharsets.UTF_8);
            JsonObject objet = JsonParser.parseString(texte)
                    .getAsJsonObject();
            String version = objet.has("version") ? objet.get("version").getAsString() : null;
            // A marker whose version does not parse is treated as absent, which makes any existing
            // jar count as unknown.
            if (version == null || SemVer.parse(version) == null) {
                return null;
            }
            return new Posee(version,
                    objet.has("sha256") ? objet.get("sha256").getAsString() : null,
                    objet.has("keyId") ? objet.get("keyId").getAsString() : null);
        } catch (IOException | RuntimeException e) {
            debug("marqueur de mise a jour illisible: " + raisonCourte(e));
            return null;
        }
    }

    /** Inscrit ce qui a ete pose, pour la session prochaine. */
    private void enregistrerPosee(UpdateAnnouncement annonce) {
        try {
            JsonObject objet = new JsonObject();
            objet.addProperty("version", annonce.version());
            objet.addProperty("sha256", annonce.sha256());
            objet.addProperty("keyId", cleUtilisee);
            Path parent = fichierPosee.getParent();
            if (parent != null) {
                Files.createDirectories(parent);
            }
            // writeString truncates an existing marker, so only the last pose is recorded.
            Files.writeString(fichierPosee, objet.toString(), StandardCharsets.UTF_8);
        } catch (IOException | RuntimeException e) {
            // La pose elle-meme est deja faite: seul le marqueur manque.
            debug("marqueur de mise a jour non ecrit: " + raisonCourte(e));
        }
    }

    /**
     * Prouve l'inscription du dossier cible en y ecrivant un temoin (en creant le dossier au
     * passage). Un echec est definitif pour la session.
     *
     * @return {@code true} si une tentative peut demarrer.
     */
    private boolean sonderEcriture() {
        try {
            Files.createDirectories(dossierMiseAJour);
            Path temoin = dossierMiseAJour.resolve(FICHIER_TEMOIN);
            // Removes a witness left by an abrupt stop. Otherwise createFile would fail and
            // wrongly mark the folder unwritable.
            Files.deleteIfExists(temoin);
            Files.createFile(temoin);
            Files.delete(temoin);
            return true;
        } catch (IOException | RuntimeException e) {
            // Any failure here sets causeIrrecuperable, which stops traiter() before planning for
            // the rest of the session, even for new versions.
            causeIrrecuperable = true;
            etat = UpdateState.ECHEC_DEFINITIF;
            derniereErreur = "dossier de mise a jour non inscriptible";
            logger.warning(PREFIXE + "impossible d'ecrire dans le dossier de mise a jour: "
                    + dossierMiseAJour.toAbsolutePath());
            logger.warning(PREFIXE + "cause: " + e.getClass().getName()
                    + (e.getMessage() == null ? "" : " (" + e.getMessage() + ")"));
            logger.warning(PREFIXE + "la mise a jour automatique est desactivee pour cette session. "
                    + "Demande a ton hebergeur un droit d'ecriture sur ce dossier, ou mets a jour "
                    + "le jar a la main depuis https://plugin-downloads.example");
            return false;
        }
    }

    /** Taille telechargee et empreinte des octets recus. */
    private record Telechargement(long taille, String sha256) {
    }

    /**
     * GET du jar vers un fichier temporaire, empreinte calculee a la volee pendant l'ecriture.
     */
    private Telechargement telecharger(UpdateAnnouncement annonce, Path part)
            throws IOException, InterruptedException {
        HttpRequest requete = HttpRequest.newBuilder(annonce.url())
                .timeout(REQUETE_TIMEOUT)
                .header("User-Agent", "Norlelix-Plugin/" + versionCourante)
                .GET()
                .build();
        HttpResponse<InputStream> reponse = http.send(requete, HttpResponse.BodyHandlers.ofInputStream());
        int code = reponse.statusCode();
        // The client never follows redirects, so 3xx responses reach this point. The body is
        // closed to release the connection.
        if (code >= 300 && code < 400) {
            // Aucune redirection n'est suivie.
            fermerSansBruit(reponse.body());
            throw new IOException("redirection refusee (HTTP " + code + ")");
        }
        if (code != 200) {
            fermerSansBruit(reponse.body());
            throw new IOException("HTTP " + code);
        }
        // L'en-tete sert a couper tot; la taille signee reste la loi.
        long entete = reponse.headers().firstValueAsLong("content-length").orElse(-1L);
        if (entete >= 0 && entete != annonce.size()) {
            fermerSansBruit(reponse.body());
            throw new IOException("taille annoncee par le serveur (" + entete
                    + ") differente de la taille signee (" + annonce.size() + ")");
        }
        MessageDigest empreinte = sha256();
        long total = 0;
        try (InputStream entree = reponse.body();
             OutputStream brut = Files.newOutputStream(part,
                     StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE);
             DigestOutputStream sortie = new DigestOutputStream(brut, empreinte)) {
            byte[] tampon = new byte[TAILLE_TAMPON];
            int lus;
            while ((lus = entree.read(tampon)) > 0) {
                // close() sets ferme and interrupts the worker. Checking here stops a long
                // transfer between reads.
                if (ferme.get() || Thread.currentThread().isInterrupted()) {
                    throw new InterruptedException("arret du plugin");
                }
                total += lus;
                // The limit is checked before writing, so the file on disk never exceeds the
                // signed size by even one buffer.
                if (total > annonce.size()) {
                    // Flux plus long que la signature: coupe des que depasse.
                    throw new IOException("le serveur envoie plus d'octets que la taille signee");
                }
                sortie.write(tampon, 0, lus);
            }
        }
        // digest() is called after the streams are closed, so every written byte has gone through
        // the digest.
        return new Telechargement(total, hex(empreinte.digest()));
    }

    /** Move atomique dans le dossier de mise a jour (copie verifiee si staging et cible sont sur deux volumes). */
    private void deplacer(Path part, Path cible, UpdateAnnouncement annonce) throws IOException {
        try {
            Files.move(part, cible, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException e) {
            // The intermediate copy sits in the target folder, so the final move stays on one
            // volume. Its name is the one nettoyerStagingResiduel() removes at startup.
            Path intermediaire = dossierMiseAJour.resolve(nomCible + SUFFIXE_PART);
            try {
                Files.copy(part, intermediaire, StandardCopyOption.REPLACE_EXISTING);
                // The copy is hashed again because it no longer passes through the digest stream
                // that checked the download.
                if (!annonce.sha256().equals(empreinte(intermediaire))) {
                    throw new IOException("copie inter-volumes corrompue");
                }
                Files.move(intermediaire, cible, StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException echecCopie) {
                supprimerSansBruit(intermediaire);
                throw echecCopie;
            }
        }
    }

    private void echec(String raison) {
        derniereErreur = raison;
        int nombre = echecs.incrementAndGet();
        // On the fifth consecutive failure for one target, state becomes final. preparerCible()
        // then refuses this version until another one is announced.
        if (nombre >= ECHECS_AVANT_ABANDON) {
            etat = UpdateState.ECHEC_DEFINITIF;
            avertirUneFois("abandon:" + versionCible, PREFIXE + "abandon de la version " + versionCible
                    + " apres " + nombre + " echecs, voir /norlelix update");
            return;
        }
        long recul = reculMillis(nombre);
        prochaineTentativeMillis = System.currentTimeMillis() + recul;
        etat = UpdateState.ECHEC;
        // The key includes version and reason, so a new cause is warned about immediately, while
        // the same cause is warned at most once per hour.
        avertirUneFois("echec:" + versionCible + ":" + raison, PREFIXE + "telechargement de "
                + versionCible + " echoue (" + raison + "), nouvelle tentative dans "
                + TimeUnit.MILLISECONDS.toMinutes(recul) + " min");
    }

    /** Recul exponentiel plafonne, derive de +/- 20 %. */
    private static long reculMillis(int echecsConsecutifs) {
        long base = Math.min(RECUL_MAX_MILLIS,
                RECUL_BASE_MILLIS * (1L << Math.min(10, echecsConsecutifs - 1)));
        long amplitude = base / 5;
        // The upper bound of nextLong is exclusive, hence the +1. With a 15 min base the amplitude
        // is 3 min, so the delay falls between 12 and 18 min inclusive.
        long jitter = ThreadLocalRandom.current().nextLong(-amplitude, amplitude + 1);
        // The floor only matters if the base constants shrink. With the current values the
        // smallest result is 12 minutes.
        return Math.max(RECUL_PLANCHER_MILLIS, base + jitter);
    }

    /**
     * Ligne d'etat courante de la mise a jour.
     */
    public String describeStatus() {
        UpdateState courant = etat;
        String version = versionAnnoncee;
        // A switch expression over the enum without a default must cover every constant, so adding
        // a state forces a new case here.
        return switch (courant) {
            case DESACTIVE -> version != null
                    ? "mise a jour: desactivee, version " + version + " disponible"
                    : "mise a jour: desactivee (updates.enabled: false)";
            case INACTIF -> "mise a jour: inactive (phone-home non configure)";
            case AU_REPOS -> "mise a jour: au repos";
            case ANNONCEE, TELECHARGEMENT -> "mise a jour: telechargement de " + version + " en cours";
            case VERIFICATION, ECRITURE -> "mise a jour: verification de " + version;
            case EN_ATTENTE_REDEMARRAGE -> "mise a jour: " + version
                    + " prete, elle s'installera au prochain redemarrage";
            case ECHEC -> "mise a jour: echec (" + raisonAffichee() + "), nouvelle tentative dans "
                    + minutesRestantes() + " min";
            case ECHEC_DEFINITIF -> "mise a jour: echec definitif (" + raisonAffichee()
                    + "), voir /norlelix update";
        };
    }

    /** Detail pour {@code /norlelix update} (version annoncee, derniere erreur, prochain essai). */
    public List<String> describeDetail() {
        List<String> lignes = new ArrayList<>(6);
        lignes.add("version installee   : " + versionCourante);
        String version = versionAnnoncee;
        lignes.add("version annoncee    : " + (version == null ? "aucune"
                : version + " (signature verifiee, cle " + cleUtilisee + ")"));
        lignes.add("etat                : " + describeStatus().replace("mise a jour: ", ""));
        String erreur = derniereErreur;
        if (erreur != null) {
            lignes.add("derniere erreur     : " + erreur + " (" + echecs.get() + " tentative(s))");
        }
        if (etat == UpdateState.ECHEC) {
            lignes.add("prochaine tentative : dans " + minutesRestantes() + " min");
        }
        lignes.add("dossier cible       : " + dossierMiseAJour.resolve(nomCible).toAbsolutePath());
        return lignes;
    }

    public UpdateState state() {
        return etat;
    }

    public String announcedVersion() {
        return versionAnnoncee;
    }

    /** Affiche {@code "raison inconnue"} plutot que {@code "null"}: un humain lit ce motif. */
    private String raisonAffichee() {
        String erreur = derniereErreur;
        return erreur == null ? "raison inconnue" : erreur;
    }

    private long minutesRestantes() {
        long reste = prochaineTentativeMillis - System.currentTimeMillis();
        // The result is clamped to 0 once the time has passed. toMinutes truncates, so 90 seconds
        // shows as 1.
        return Math.max(0, TimeUnit.MILLISECONDS.toMinutes(reste));
    }

    private void debug(String message) {
        if (debug) {
            logger.info(PREFIXE + message);
        } else {
            logger.fine(PREFIXE + message);
        }
    }

    /** {@code true} si le message n'a pas encore ete imprime dans la fenetre de {@link #REPETITION_JOURNAL_MILLIS}. */
    private boolean premiereFois(String cle) {
        long maintenant = System.currentTimeMillis();
        Long precedente = lignesEmises.get(cle);
        // A message repeated inside the hour is demoted to debug or fine level rather than
        // dropped.
        if (precedente != null && maintenant - precedente < REPETITION_JOURNAL_MILLIS) {
            return false;
        }
        lignesEmises.put(cle, maintenant);
        return true;
    }

    private void avertirUneFois(String cle, String message) {
        if (premiereFois(cle)) {
            logger.warning(message);
        } else {
            repeter(message);
        }
    }

    private void infoUneFois(String cle, String message) {
        if (premiereFois(cle)) {
            logger.info(message);
        } else {
            repeter(message);
        }
    }

    private void repeter(String message) {
        if (debug) {
            logger.info(message);
        } else {
            logger.fine(message);
        }
    }

    private static String raisonCourte(Throwable erreur) {
        Throwable cause = erreur;
        // Walks to the root cause. The self-reference test stops a cause that points back to
        // itself.
        while (cause.getCause() != null && cause.getCause() != cause) {
            cause = cause.getCause();
        }
        String message = cause.getMessage();
        return message == null || message.isBlank() ? cause.getClass().getSimpleName() : message;
    }

    private boolean nomCibleUtilisable() {
        // Rejecting path separators keeps resolve() inside dossierMiseAJour. The .jar suffix check
        // is case-insensitive under Locale.ROOT.
        return nomCible != null && !nomCible.isBlank()
                && nomCible.toLowerCase(Locale.ROOT).endsWith(".jar")
                && nomCible.indexOf('/') < 0 && nomCible.indexOf('\\') < 0;
    }

    private static MessageDigest sha256() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 absent de la JVM", e);
        }
    }

    private static String empreinte(Path fichier) throws IOException {
        MessageDigest digest = sha256();
        try (InputStream entree = Files.newInputStream(fichier)) {
            byte[] tampon = new byte[TAILLE_TAMPON];
            int lus;
            while ((lus = entree.read(tampon)) > 0) {
                digest.update(tampon, 0, lus);
            }
        }
        return hex(digest.digest());
    }

    private static String hex(byte[] octets) {
        StringBuilder texte = new StringBuilder(octets.length * 2);
        for (byte octet : octets) {
            // Each byte gives exactly two lowercase digits, keeping leading zeros. 0x0A becomes
            // "0a".
            texte.append(Character.forDigit((octet >> 4) & 0xF, 16));
            texte.append(Character.forDigit(octet & 0xF, 16));
        }
        return texte.toString();
    }

    /** Retire les {@code .part} abandonnes par un arret brutal, dans le staging et a cote du jar. */
    private void nettoyerStagingResiduel() {
        if (nomCibleUtilisable()) {
            Path residuInterVolumes = dossierMiseAJour.resolve(nomCible + SUFFIXE_PART);
            if (Files.isRegularFile(residuInterVolumes)) {
                supprimerSansBruit(residuInterVolumes);
            }
        }
        if (!Files.isDirectory(dossierStaging)) {
            return;
        }
        // Only files ending in .part are removed. Anything else in the staging folder is left
        // untouched.
        try (DirectoryStream<Path> contenu = Files.newDirectoryStream(dossierStaging, "*" + SUFFIXE_PART)) {
            for (Path residu : contenu) {
                supprimerSansBruit(residu);
            }
        } catch (IOException | RuntimeException e) {
            debug("nettoyage du staging impossible: " + raisonCourte(e));
        }
    }

    private void supprimerSansBruit(Path fichier) {
        if (fichier == null) {
            return;
        }
        try {
            Files.deleteIfExists(fichier);
        } catch (IOException | RuntimeException e) {
            debug("suppression impossible de " + fichier + ": " + raisonCourte(e));
        }
    }

    private static void fermerSansBruit(InputStream flux) {
        try {
            if (flux != null) {
                flux.close();
            }
        } catch (IOException | RuntimeException ignored) {
            // Flux de reponse deja ferme: rien a conserver.
        }
    }

    private boolean planifier(Runnable tache) {
        try {
            executeur.execute(tache);
            return true;
        } catch (RejectedExecutionException e) {
            return false;
        }
    }

    /**
     * Attend la fin de la tache en cours puis des taches deja planifiees.
     *
     * @return {@code true} si le gestionnaire est au repos dans le delai imparti.
     */
    public boolean awaitIdle(long timeoutMillis) {
        long echeance = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMillis);
        while (enCours.get()) {
            if (System.nanoTime() > echeance) {
                return false;
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        try {
            // The executor has a single thread, so this no-op runs only after every previously
            // queued task. After close() it is rejected and the method returns false.
            Future<?> barriere = executeur.submit(() -> {
                // barriere de synchronisation
            });
            // The full timeout is used again here, so the total wait can reach about twice
            // timeoutMillis. At least 1 ms is always allowed.
            barriere.get(Math.max(1, timeoutMillis), TimeUnit.MILLISECONDS);
            return true;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        } catch (RuntimeException | ExecutionException | TimeoutException e) {
            return false;
        }
    }

    /** Coupe les telechargements en cours et libere les fils. */
    @Override
    public void close() {
        // Idempotent: only the first call shuts anything down.
        if (!ferme.compareAndSet(false, true)) {
            return;
        }
        // shutdownNow interrupts the worker, and the download loop reacts through ferme and the
        // interrupt flag.
        executeur.shutdownNow();
        try {
            executeur.awaitTermination(2, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        try {
            http.shutdownNow();
        } catch (RuntimeException ignored) {
            // Echec de fermeture du client ignore: l'executeur est arrete juste apres.
        }
        executeurHttp.shutdownNow();
        // Un arret en plein telechargement laisse un .part: on le retire maintenant, sur le meme
        // chemin que celui du demarrage.
        nettoyerStagingResiduel();
    }
}
