/*
 * Bukkit entry point that loads settings, then builds an ingestion client, an action dispatcher
 * and an update manager, and registers listeners and repeating samplers only when the client
 * exists. Startup order matters: settings come first, the update manager and dispatcher exist
 * before the client so their hooks can be attached, and the client is started before listeners,
 * which each capture that instance. Swappable components live in volatile fields copied into
 * locals before use, since reloads and scheduled tasks touch them concurrently. Shutdown and
 * reload both clear the client field, flush pending block counters, then close the old client.
 */
package com.norlelix.plugin;

import com.norlelix.libs.gson.JsonObject;
import com.norlelix.plugin.actions.ActionDispatcher;
import com.norlelix.plugin.collector.MilestoneTracker;
import com.norlelix.plugin.collector.SamplingCollector;
import com.norlelix.plugin.collector.ServerHealthSampler;
import com.norlelix.plugin.command.MarkerCommand;
import com.norlelix.plugin.command.NorlelixCommand;
import com.norlelix.plugin.listener.AdvancementListener;
import com.norlelix.plugin.listener.BlockListener;
import com.norlelix.plugin.listener.ChatListener;
import com.norlelix.plugin.listener.DeathListener;
import com.norlelix.plugin.listener.OnboardingListener;
import com.norlelix.plugin.listener.SessionListener;
import com.norlelix.plugin.listener.VoteListener;
import com.norlelix.plugin.phonehome.EventFactory;
import com.norlelix.plugin.phonehome.PhoneHomeClient;
import com.norlelix.plugin.scheduler.PlatformScheduler;
import com.norlelix.plugin.scheduler.Schedulers;
import com.norlelix.plugin.update.UpdateManager;

import org.bukkit.command.PluginCommand;
import org.bukkit.event.HandlerList;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

public class NorlelixPlugin extends JavaPlugin {

    /**
     * Used here only for the startup log; Votifier alone also gates a collector, the vote
     * listener.
     */
    private static final String[] SOFT_DEPENDS = {"Vault", "LuckPerms", "PlaceholderAPI", "Votifier", "Citizens"};

    /**
     * Replaced by a new snapshot on reload, never mutated.
     */
    private volatile PluginSettings settings;
    /**
     * Null when phone-home is unconfigured and during reload or shutdown; every reader copies it
     * to a local and null-checks it.
     */
    private volatile PhoneHomeClient client;
    private volatile ActionDispatcher actionDispatcher;
    private volatile UpdateManager updateManager;
    /** Compteurs de blocs du client courant (null sans collecte des blocs). */
    private volatile BlockListener blocks;
    /**
     * Created once and kept across reloads; only the heartbeat reads it.
     */
    private final ServerHealthSampler health = new ServerHealthSampler();
    /**
     * Set once in onEnable and not volatile; reload reuses it and only cancels its tasks.
     */
    private PlatformScheduler scheduler;

    @Override
    public void onEnable() {
        // Writes the bundled config.yml only when none exists, so the keys read next are present.
        this.saveDefaultConfig();
        this.settings = PluginSettings.load(this.getConfig());
        // Must exist before the dispatcher and before any repeating task is scheduled.
        this.scheduler = Schedulers.create(this);
        this.actionDispatcher = new ActionDispatcher(this, this.scheduler, this.getConfig());
        // Created before startPhoneHome, which attaches this manager's announcement handler to the
        // new client.
        this.updateManager = this.createUpdateManager();

        this.logSoftDepends();
        // Must precede registerListeners, which returns early unless this has set the client.
        this.startPhoneHome();
        this.registerListeners();
        this.registerCommands();

        this.getLogger().info("Norlelix " + this.getDescription().getVersion() + " actif"
                + (Schedulers.isFolia() ? " (Folia)" : "") + ".");
    }

    @Override
    public void onDisable() {
        // The field is cleared first so heartbeats, markers and actions arriving now find no
        // client; pending block counters are flushed while the old client is still open, then it
        // is closed.
        PhoneHomeClient current = this.client;
        this.client = null;
        this.flushBlocks();
        if (current != null) {
            current.close();
        }

        // Each component is detached from its field before close, so later readers find null
        // rather than a closed instance.
        ActionDispatcher dispatcher = this.actionDispatcher;
        this.actionDispatcher = null;
        if (dispatcher != null) {
            dispatcher.close();
        }

        UpdateManager updates = this.updateManager;
        this.updateManager = null;
        if (updates != null) {
            updates.close();
        }

        // Guards against onEnable having stopped before the scheduler was created; cancelling
        // stops heartbeat, flush and sampler tasks.
        if (this.scheduler != null) {
            this.scheduler.cancelAll();
        }
    }

    /**
     * Logs each soft dependency as detected or absent; this changes no behaviour itself.
     */
    private void logSoftDepends() {
        for (String name : SOFT_DEPENDS) {
            boolean present = this.getServer().getPluginManager().getPlugin(name) != null;
            this.getLogger().info("Soft-depend " + name + ": "
                    + (present ? "detecte" : "absent (collecte associee desactivee)"));
        }
    }

    private void startPhoneHome() {
        // Without a usable ingest URI and a non-empty key nothing starts: no client, no heartbeat,
        // and registerListeners later exits early.
        if (!this.settings.isPhoneHomeConfigured()) {
            this.getLogger().warning("Phone-home INACTIF: renseignez api.key et api.url (HTTPS) dans "
                    + "config.yml (ou la variable d'environnement NORLELIX_API_KEY). Le serveur n'est pas "
                    + "impacte.");
            return;
        }
        PhoneHomeClient created = new PhoneHomeClient(this.getLogger(), this.settings,
                this.getDescription().getVersion(), this.getServer().getBukkitVersion());
        // Hooks are attached before start so they are in place when the client begins running.
        created.setActionHandler(this::onActionReceived);
        UpdateManager updates = this.updateManager;
        if (updates != null) {
            created.setUpdateHandler(updates::onAnnouncement);
        }
        ActionDispatcher dispatcher = this.actionDispatcher;
        if (dispatcher != null) {
            // Action results produced by the dispatcher are queued back onto this client.
            dispatcher.setResultSink(created::enqueueActionResult);
        }
        created.start();
        // Published only after start, so other threads never obtain an unstarted client.
        this.client = created;
        if (this.settings.collectHeartbeat()) {
            // At 20 ticks per second 1200 ticks is 60 s, used as both initial delay and period.
            long periodTicks = 1200L; // 60 s
            this.scheduler.runGlobalRepeating(this::captureHeartbeat, periodTicks, periodTicks);
        }
    }

    private void registerListeners() {
        PhoneHomeClient current = this.client;
        if (current == null) {
            return; // pas de phone-home => aucun listener enregistre
        }
        PluginManager pm = this.getServer().getPluginManager();
        // One tracker shared by the onboarding, block and chat listeners; it is built even when
        // milestones are off and is given that flag.
        MilestoneTracker milestones = new MilestoneTracker(current, this.settings.collectMilestones());

        if (this.settings.collectSessions()) {
            pm.registerEvents(new SessionListener(current), this);
        }
        if (this.settings.collectMilestones()) {
            pm.registerEvents(new OnboardingListener(milestones), this);
        }
        if (this.settings.collectBlocks()) {
            // Kept in a field so shutdown and reload can flush its counters before the client
            // closes.
            BlockListener blocks = new BlockListener(current, milestones);
            pm.registerEvents(blocks, this);
            this.blocks = blocks;
            // Seconds to ticks: the default 60 s gives 1200 ticks, and the 5..3600 s clamp bounds
            // this to 100..72000 ticks.
            long flushTicks = 20L * this.settings.blockFlushSeconds();
            this.scheduler.runGlobalRepeating(blocks::flush, flushTicks, flushTicks);
        }
        if (this.settings.collectChat()) {
            pm.registerEvents(new ChatListener(current, milestones), this);
        }
        if (this.settings.collectDeaths()) {
            pm.registerEvents(new DeathListener(current), this);
        }
        if (this.settings.collectAdvancements()) {
            pm.registerEvents(new AdvancementListener(current), this);
        }
        // Requires both the setting and a loaded Votifier plugin.
        if (this.settings.collectVotes() && pm.getPlugin("Votifier") != null) {
            // Catching LinkageError means missing or mismatched vote classes only disable vote
            // collection instead of failing startup.
            try {
                pm.registerEvents(new VoteListener(current), this);
            } catch (LinkageError e) {
                // Classe de vote introuvable / erreur de lien : on epargne le boot.
                this.getLogger().warning("API Votifier incompatible, collecte des votes desactivee: "
                        + e.getMessage());
            }
        }
        // Samplers share the same client and are scheduled only when phone-home is active.
        this.scheduleSamplers(current);
    }

    /** Samplers periodiques : proximity (30 s par defaut) + economie/classements (5 min par defaut). */
    private void scheduleSamplers(PhoneHomeClient current) {
        // One collector serves both sampling tasks.
        SamplingCollector sampler = new SamplingCollector(this, current, this.settings);
        if (this.settings.collectProximity()) {
            // The default 30 s gives 600 ticks.
            long ticks = 20L * this.settings.proximitySeconds();
            this.scheduler.runGlobalRepeating(sampler::sampleProximity, ticks, ticks);
        }
        // One combined task runs if either flag is on; the default 300 s gives 6000 ticks.
        if (this.settings.collectEconomy() || this.settings.collectRanks()) {
            long ticks = 20L * this.settings.economySeconds();
            this.scheduler.runGlobalRepeating(sampler::sampleEconomyRanks, ticks, ticks);
        }
    }

    private void registerCommands() {
        // getCommand returns null for a command not declared in plugin.yml; that case is skipped
        // rather than failing startup.
        PluginCommand main = this.getCommand("norlelix");
        if (main != null) {
            NorlelixCommand executor = new NorlelixCommand(this);
            // The same executor instance also handles tab completion.
            main.setExecutor(executor);
            main.setTabCompleter(executor);
        }
        PluginCommand marker = this.getCommand("mmark");
        if (marker != null) {
            marker.setExecutor(new MarkerCommand(this));
        }
    }

    /**
     * Capture un heartbeat depuis le thread global/sync puis l'enqueue (thread-safe).
     */
    private void captureHeartbeat() {
        // Read once because a reload may null or swap the field between checks.
        PhoneHomeClient current = this.client;
        if (current == null) {
            return;
        }
        // Metrics come from the shared health sampler plus the live online-player count.
        current.enqueue(EventFactory.serverHeartbeat(
                this.health.tps(),
                this.getServer().getOnlinePlayers().size(),
                this.health.msptAvg(),
                this.health.cpuPercent(),
                this.health.ramUsedMb()));
    }

    /** Point d'entree des actions recues sur la reponse /ingest : delegue a l'ActionDispatcher. */
    private void onActionReceived(JsonObject action) {
        // Local copy because reload swaps the dispatcher; an action arriving while none is set is
        // dropped.
        ActionDispatcher dispatcher = this.actionDispatcher;
        if (dispatcher != null) {
            dispatcher.handle(action);
        }
    }

    /** Dispatcher d'actions (null si non initialise). */
    public ActionDispatcher actionDispatcher() {
        return this.actionDispatcher;
    }

    /** Gestionnaire de mises a jour (null si non initialise). */
    public UpdateManager updateManager() {
        return this.updateManager;
    }

    private UpdateManager createUpdateManager() {
        // Reads this.settings, so settings must be assigned before every call; also passes the jar
        // file name and the server update folder.
        return UpdateManager.forPlugin(this, this.settings, this.getFile().getName(),
                this.getServer().getUpdateFolderFile().toPath());
    }

    /** Client d'ingestion (null si phone-home inactif). */
    public PhoneHomeClient phoneHomeClient() {
        return this.client;
    }

    /** Recharge la config : reconstruit les settings et redemarre le client. */
    public void reloadSettings() {
        // Re-reads config.yml from disk before the new settings snapshot is built from it.
        this.reloadConfig();
        this.settings = PluginSettings.load(this.getConfig());
        ActionDispatcher oldDispatcher = this.actionDispatcher;
        // The new dispatcher is built before the old one closes; it is linked to a client only
        // when startPhoneHome sets its result sink.
        this.actionDispatcher = new ActionDispatcher(this, this.scheduler, this.getConfig());
        if (oldDispatcher != null) {
            oldDispatcher.close();
        }
        UpdateManager oldUpdates = this.updateManager;
        // Replaced before startPhoneHome so the new client gets the new manager's announcement
        // handler.
        this.updateManager = this.createUpdateManager();
        if (oldUpdates != null) {
            oldUpdates.close();
        }
        PhoneHomeClient old = this.client;
        // Same order as onDisable: clear the field, flush block counters, then close the old
        // client.
        this.client = null;
        this.flushBlocks();
        if (old != null) {
            old.close();
        }
        // Listeners and repeating tasks hold the old client: both are dropped, then rebuilt on the
        // new client as after a fresh start.
        HandlerList.unregisterAll(this);
        // This also stops the heartbeat and block flush tasks; the next two calls re-create them
        // on the new client, or leave everything off if the new config has no usable phone-home.
        this.scheduler.cancelAll();
        this.startPhoneHome();
        this.registerListeners();
        this.getLogger().info("Configuration rechargee.");
    }

    /** Emet les compteurs de blocs pas encore envoyes, avant la fermeture de leur client. */
    private void flushBlocks() {
        // Clearing the field before flushing makes a second call do nothing, for example shutdown
        // after a reload.
        BlockListener pending = this.blocks;
        this.blocks = null;
        if (pending != null) {
            pending.flush();
        }
    }

    /** Diagnostic : pousse un heartbeat dans la file. */
    public boolean enqueueTestEvent() {
        PhoneHomeClient current = this.client;
        if (current == null) {
            return false;
        }
        // Capture runs on the global scheduler as captureHeartbeat expects; true means it was
        // scheduled, not that an event was queued, since the client may be gone by then.
        this.scheduler.runGlobal(this::captureHeartbeat);
        return true;
    }

    /**
     * Marqueur analytics manuel (/mmark) : empile un event {@code marker} dans la file du
     * phone-home. Retourne false si le phone-home est inactif.
     */
    public boolean enqueueMarker(String author, String label) {
        // Null means phone-home is inactive or being reloaded; the marker is then reported as not
        // queued.
        PhoneHomeClient current = this.client;
        if (current == null) {
            return false;
        }
        current.enqueue(EventFactory.marker(author, label));
        return true;
    }
}
