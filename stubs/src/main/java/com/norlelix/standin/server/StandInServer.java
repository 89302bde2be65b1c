/* Stand-in for a Paper server: loads plug-in jars, runs ticks and the schedulers, fires events and runs console
   lines (commands and lines that stand for what game clients do). Plays the server's part and no more. */
package com.norlelix.standin.server;

import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import java.io.*;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.LockSupport;
import java.util.logging.*;
import java.util.stream.Stream;
import org.bukkit.*;
import org.bukkit.command.*;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.plugin.*;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

public final class StandInServer implements org.bukkit.Server {
    static final String VERSION = "1.21.4-R0.1-STANDIN";
    private static final String UNKNOWN = "Unknown command. Type \"/help\" for help.";
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss");
    final Path folder;
    final PluginRegistry plugins = new PluginRegistry(this);
    final TickScheduler scheduler = new TickScheduler();
    final Map<String, World> worlds = new LinkedHashMap<>();
    final Map<UUID, StandInPlayer> online = Collections.synchronizedMap(new LinkedHashMap<>());
    final SoftDepends softDepends;
    private final PrintStream out;
    private final List<String> lines = new ArrayList<>();
    private final Logger logger = newLogger("");
    private final Map<String, PluginCommand> commands = new ConcurrentHashMap<>();
    private final List<Plugin> loaded = new ArrayList<>();
    private final Set<String> known = Collections.synchronizedSet(new LinkedHashSet<>());
    private final Path knownFile;
    private final AtomicBoolean stopped = new AtomicBoolean();
    private final Console console = new Console(this);
    private final ConsoleCommandSender consoleSender = new ConsoleCommandSender() {
        @Override
        public void sendMessage(String message) {
            for (String line : message.split("\n", -1)) {
                print(line);
            }
        }

        @Override public String getName() { return "CONSOLE"; }
    };

    /** Server rooted at folder; stand-in soft-depend plug-ins except those named in without; sets Bukkit's server;
     *  every printed line goes to out and is kept for output(). No thread is started. */
    public StandInServer(Path folder, Set<String> without, PrintStream out) {
        this.folder = folder.toAbsolutePath();
        this.out = out;
        // These three worlds exist by name only, each with a UUID derived from its name; nothing
        // is read from world folders on disk as Paper would.
        for (String name : List.of("world", "world_nether", "world_the_end")) {
            worlds.put(name, new StandInPlayer.StandInWorld(name, UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8))));
        }
        knownFile = this.folder.resolve("standin-known-players.txt");
        try {
            if (Files.exists(knownFile)) {
                known.addAll(Files.readAllLines(knownFile));
            }
        } catch (IOException e) { throw new UncheckedIOException(e); }
        Bukkit.setServer(this);
        softDepends = new SoftDepends(this, without);
        logger.info("Stand-in Paper server " + VERSION + " in " + this.folder + "; stand-in plug-ins: "
                + (softDepends.present.isEmpty() ? "none" : String.join(", ", softDepends.present)));
    }

    /** Prints one line to out and keeps it for output(). */
    void print(String line) {
        synchronized (lines) {
            lines.add(line);
            out.println(line);
        }
    }

    /** A logger printing "[HH:mm:ss LEVEL]: prefix message", INFO and above. */
    Logger newLogger(String prefix) {
        Logger log = new Logger(prefix.isEmpty() ? "Server" : prefix.trim(), null) {
        };
        log.setUseParentHandlers(false);
        log.setLevel(Level.INFO);
        SimpleFormatter formatter = new SimpleFormatter();
        log.addHandler(new Handler() {
            @Override
            public void publish(LogRecord r) {
                String level = r.getLevel() == Level.SEVERE ? "ERROR" : r.getLevel() == Level.WARNING ? "WARN" : "INFO";
                String time = LocalTime.ofInstant(r.getInstant(), ZoneId.systemDefault()).format(TIME);
                print("[" + time + " " + level + "]: " + prefix + formatter.formatMessage(r));
                if (r.getThrown() != null) {
                    StringWriter trace = new StringWriter();
                    r.getThrown().printStackTrace(new PrintWriter(trace));
                    trace.toString().lines().forEach(StandInServer.this::print);
                }
            }

            @Override
            public void flush() { }

            @Override
            public void close() { }
        });
        return log;
    }

    /** Loads and enables a plug-in jar. */
    public Plugin loadPlugin(Path jar) {
        try {
            URLClassLoader loader = new URLClassLoader(new URL[] {jar.toUri().toURL()}, StandInServer.class.getClassLoader());
            URL yml = loader.findResource("plugin.yml");
            if (yml == null) {
                throw new IllegalArgumentException(jar + " has no plugin.yml");
            }
            return enable(loader, yml, jar.toAbsolutePath().toFile());
        } catch (IOException e) { throw new UncheckedIOException(e); }
    }

    /** Loads and enables the plug-in whose plugin.yml and config.yml are resources of the given class loader;
     *  getFile() is then the class path location it came from. */
    public Plugin loadPluginFromClasspath(ClassLoader loader) {
        URL yml = loader.getResource("plugin.yml");
        if (yml == null) {
            throw new IllegalArgumentException("No plugin.yml on the class path");
        }
        String url = yml.toString();
        try {
            Path location = url.startsWith("jar:")
                    ? Path.of(new java.net.URI(url.substring(4, url.indexOf("!/"))))
                    : Path.of(yml.toURI()).getParent();
            return enable(loader, yml, location.toFile());
        } catch (java.net.URISyntaxException e) { throw new IllegalArgumentException(e); }
    }

    private Plugin enable(ClassLoader loader, URL yml, File file) {
        PluginDescriptionFile description;
        try (Reader r = new InputStreamReader(yml.openStream(), StandardCharsets.UTF_8)) {
            description = new PluginDescriptionFile(r);
        } catch (Exception e) {
            throw new IllegalArgumentException("Invalid plugin.yml in " + file + ": " + e.getMessage(), e);
        }
        Logger log = newLogger("[" + description.getName() + "] ");
        log.info("Loading server plugin " + description.getFullName());
        JavaPlugin plugin;
        try {
            plugin = Class.forName(description.getMain(), true, loader).asSubclass(JavaPlugin.class)
                    .getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new IllegalArgumentException("Cannot create main class " + description.getMain() + ": " + e, e);
        }
        plugin.init(this, description, folder.resolve("plugins").resolve(description.getName()).toFile(), file,
                loader, log);
        plugins.add(plugin);
        synchronized (loaded) {
            loaded.add(plugin);
        }
        for (Command c : PluginCommandYamlParser.parse(plugin)) {
            for (String label : Stream.concat(Stream.of(c.getName()), c.getAliases().stream()).toList()) {
                commands.putIfAbsent(label.toLowerCase(Locale.ROOT), (PluginCommand) c);
                commands.put((description.getName() + ":" + label).toLowerCase(Locale.ROOT), (PluginCommand) c);
            }
        }
        // onLoad is never called, and each plug-in is enabled as soon as it is loaded, in the
        // sorted jar-name order that main uses, with no depend or softdepend ordering as Paper
        // applies.
        log.info("Enabling " + description.getFullName());
        try {
            plugin.onEnable();
        } catch (Throwable t) {
            log.log(Level.SEVERE, "Error occurred while enabling " + description.getFullName() + " (Is it up to date?)", t);
            disable(plugin);
            // Paper logs the failure, disables the plug-in and carries on; here the exception also
            // reaches the caller, so main reports the jar with its "Could not load" message.
            throw new IllegalStateException(description.getName() + " failed to enable", t);
        }
        return plugin;
    }

    private void disable(Plugin plugin) {
        plugin.getLogger().info("Disabling " + plugin.getDescription().getFullName());
        try {
            plugin.onDisable();
        } catch (Throwable t) {
            plugin.getLogger().log(Level.SEVERE, "Error occurred while disabling " + plugin.getDescription().getFullName(), t);
        }
        scheduler.cancelTasks(plugin);
        scheduler.global.cancelTasks(plugin);
        HandlerList.unregisterAll(plugin);
        commands.values().removeIf(c -> c.getPlugin() == plugin);
    }

    /** Runs one console line on the calling thread (treated as the main thread). */
    public void runLine(String line) { console.run(line); }

    /** Runs n ticks at once, no real-time wait. */
    public void tick(int n) {
        for (int i = 0; i < n; i++) {
            scheduler.tick(System.nanoTime());
        }
    }

    /** Disables every plug-in (onDisable), cancels their tasks and handlers. Idempotent. */
    public void stop() {
        if (!stopped.compareAndSet(false, true)) {
            return;
        }
        logger.info("Stopping server");
        List<Plugin> list;
        synchronized (loaded) {
            list = new ArrayList<>(loaded);
        }
        Collections.reverse(list);
        list.forEach(this::disable);
    }

    boolean isStopped() { return stopped.get(); }

    /** Every line printed so far (log lines, console messages, player messages), thread-safe snapshot. */
    public List<String> output() {
        synchronized (lines) {
            return List.copyOf(lines);
        }
    }

    /** Records a joining name; true when it had joined this server folder before. */
    boolean remember(String name) {
        // Whether a name has played before comes only from this text file of names in the server
        // folder, not from the worlds' player data as on Paper, so deleting the file makes every
        // name count as new again.
        if (!known.add(name)) {
            return true;
        }
        try {
            Files.writeString(knownFile, name + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) { logger.warning("Cannot write " + knownFile + ": " + e.getMessage()); }
        return false;
    }

    // --- org.bukkit.Server ---

    @Override public String getBukkitVersion() { return VERSION; }
    @Override public Logger getLogger() { return logger; }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        synchronized (online) {
            return List.copyOf(online.values());
        }
    }

    @Override public Player getPlayer(UUID id) { return online.get(id); }

    @Override
    public Player getPlayerExact(String name) {
        return getOnlinePlayers().stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    /** An online player, else a name that joined this server folder before, else null. */
    @Override
    public OfflinePlayer getOfflinePlayerIfCached(String name) {
        Player player = getPlayerExact(name);
        if (player != null) {
            return player;
        }
        synchronized (known) {
            return known.stream().filter(name::equalsIgnoreCase).findFirst()
                    .map(n -> new StandInPlayer.Cached(StandInPlayer.offlineId(n), n, true)).orElse(null);
        }
    }

    @Override public World getWorld(String name) { return worlds.get(name); }
    @Override public PluginCommand getPluginCommand(String name) { return commands.get(name.toLowerCase(Locale.ROOT)); }

    /** Plug-in commands, then the built-ins list, tell and stop (console only); otherwise "Unknown command". */
    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] parts = commandLine.split(" ");
        String label = parts[0].toLowerCase(Locale.ROOT);
        String[] args = Arrays.copyOfRange(parts, 1, parts.length);
        PluginCommand command = commands.get(label);
        if (command != null) {
            try {
                command.execute(sender, label, args);
            } catch (Throwable t) {
                logger.log(Level.SEVERE, "Unhandled exception executing command '" + commandLine + "' in plugin "
                        + command.getPlugin().getDescription().getFullName(), t);
                sender.sendMessage("An internal error occurred while attempting to perform this command");
            }
            return true;
        }
        switch (label) {
            case "list" -> {
                List<String> names = getOnlinePlayers().stream().map(Player::getName).toList();
                // The maximum of 20 is fixed here, where Paper reports its configured max-players
                // value.
                sender.sendMessage("There are " + names.size() + " of a max of 20 players online: " + String.join(", ", names));
                return true;
            }
            case "tell" -> {
                Player target = args.length < 2 ? null : getPlayerExact(args[0]);
                String text = String.join(" ", Arrays.asList(args).subList(Math.min(1, args.length), args.length));
                if (target == null) {
                    sender.sendMessage(args.length < 2 ? "Usage: /tell <player> <message>" : "No player was found");
                } else {
                    target.sendMessage(sender.getName() + " whispers to you: " + text);
                    sender.sendMessage("You whisper to " + target.getName() + ": " + text);
                }
                return true;
            }
            case "stop" -> {
                // A player who sends stop falls out of the switch and gets the unknown-command
                // message, where Paper would check the player's permission instead.
                if (sender == consoleSender) {
                    stop();
                    return true;
                }
            }
            default -> { }
        }
        sender.sendMessage(UNKNOWN);
        return false;
    }

    /** Completions of a plug-in command line ("norlelix s" completes args ["s"]). */
    List<String> tabComplete(CommandSender sender, String line) {
        String[] parts = line.split(" ", -1);
        String label = parts[0].toLowerCase(Locale.ROOT);
        PluginCommand command = commands.get(label);
        if (command == null) {
            throw new Console.BadLine("Unknown command: " + label);
        }
        return command.tabComplete(sender, label, Arrays.copyOfRange(parts, 1, parts.length));
    }

    @Override public ConsoleCommandSender getConsoleSender() { return consoleSender; }

    /** Reaches the console and every online player; returns the number of recipients. */
    @Override
    public int broadcastMessage(String message) {
        consoleSender.sendMessage(message);
        Collection<? extends Player> players = getOnlinePlayers();
        players.forEach(p -> p.sendMessage(message));
        return players.size() + 1;
    }

    @Override public PluginManager getPluginManager() { return plugins; }
    @Override public ServicesManager getServicesManager() { return plugins; }
    @Override public BukkitScheduler getScheduler() { return scheduler; }
    @Override public GlobalRegionScheduler getGlobalRegionScheduler() { return scheduler.global; }
    @Override public File getUpdateFolderFile() { return folder.resolve("plugins").resolve("update").toFile(); }
    @Override public double[] getTPS() { return scheduler.tps(); }
    @Override public long[] getTickTimes() { return scheduler.tickTimes(); }
    @Override public double getAverageTickTime() { return scheduler.averageTickTime(); }

    /** Real start: working dir = server folder, --without A,B; loads plugins/*.jar, 20 TPS main thread, stdin lines,
     *  stop/EOF ends. */
    public static void main(String[] args) throws IOException {
        Set<String> without = new LinkedHashSet<>();
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--without") && i + 1 < args.length) {
                without.addAll(Arrays.asList(args[++i].split(",")));
            }
        }
        PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
        StandInServer server = new StandInServer(Path.of(""), without, out);
        Path pluginsDir = server.folder.resolve("plugins");
        Files.createDirectories(pluginsDir);
        try (Stream<Path> jars = Files.list(pluginsDir)) {
            for (Path jar : jars.filter(p -> p.toString().endsWith(".jar")).sorted().toList()) {
                try {
                    server.loadPlugin(jar);
                } catch (RuntimeException e) {
                    server.logger.severe("Could not load '" + server.folder.relativize(jar) + "': " + e.getMessage());
                }
            }
        }
        server.logger.info("Done!");

        String eof = new String("EOF");
        BlockingQueue<String> input = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    input.add(line);
                }
            } catch (IOException ignored) {
                // end of input
            }
            input.add(eof);
        }, "Console reader");
        reader.setDaemon(true);
        reader.start();
        long next = System.nanoTime();
        while (!server.isStopped()) {
            long start = System.nanoTime();
            for (String line; !server.isStopped() && (line = input.poll()) != null; ) {
                if (line == eof) {
                    server.stop();
                } else { server.runLine(line); }
            }
            if (server.isStopped()) {
                break;
            }
            server.scheduler.tick(start);
            next += 50_000_000L;
            long wait = next - System.nanoTime();
            if (wait > 0) {
                LockSupport.parkNanos(wait);
            } else { next = System.nanoTime(); }
        }
        System.exit(0);
    }
}
