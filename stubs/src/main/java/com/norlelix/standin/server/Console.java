/* Stand-in for the Paper server's console: runs a console line, either a command (plug-in or built-in), "tab", or a
   line standing for what a game client does (join, chat, ...), which fires the matching real event type. */
package com.norlelix.standin.server;

import com.vexsoftware.votifier.model.Vote;
import com.vexsoftware.votifier.model.VotifierEvent;
import io.papermc.paper.event.player.AsyncChatEvent;
import java.util.*;
import net.kyori.adventure.text.Component;
import org.bukkit.*;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.*;

final class Console {
    /** A wrong console line: printed as one "Error: ..." line. */
    static final class BadLine extends RuntimeException {
        BadLine(String message) { super(message); }
    }

    private static final Map<String, String> USAGE = Map.ofEntries(Map.entry("join", "join <name> [world]"),
            Map.entry("quit", "quit <name>"), Map.entry("move", "move <name> <x> <y> <z>"), Map.entry("chat", "chat <name> <text>"),
            Map.entry("place", "place <name> <material>"), Map.entry("break", "break <name> <material>"),
            Map.entry("cmd", "cmd <name> <command line>"), Map.entry("die", "die <name> [cause] [killer]"),
            Map.entry("advance", "advance <name> <key>"), Map.entry("vote", "vote <name> <service>"),
            Map.entry("money", "money <name> <amount>"), Map.entry("group", "group <name> <group>"));
    private final StandInServer server;
    Console(StandInServer server) { this.server = server; }

    void run(String rawLine) {
        String line = rawLine.strip();
        if (line.isEmpty()) {
            return;
        }
        String[] w = line.split("\\s+");
        try {
            switch (w[0].toLowerCase(Locale.ROOT)) {
                case "tab" -> {
                    List<String> completions = server.tabComplete(server.getConsoleSender(),
                            rawLine.stripLeading().substring(3).stripLeading());
                    server.print(completions.isEmpty() ? "(no completions)" : String.join(", ", completions));
                }
                case "join" -> join(w);
                case "quit" -> {
                    StandInPlayer p = player(w);
                    call(new PlayerQuitEvent(p, p.getName() + " left the game"));
                    server.online.remove(p.getUniqueId());
                    server.getLogger().info(p.getName() + " left the game");
                }
                case "move" -> {
                    StandInPlayer p = player(w);
                    arg(w, 4);
                    Location to = new Location(p.getWorld(), number(w[2]), number(w[3]), number(w[4]));
                    PlayerMoveEvent event = call(new PlayerMoveEvent(p, p.getLocation(), to));
                    if (!event.isCancelled()) {
                        p.location = to;
                    }
                }
                case "chat" -> chat(w, line);
                case "place", "break" -> {
                    StandInPlayer p = player(w);
                    Material material = constant(Material.class, arg(w, 2), "material");
                    Location at = p.getLocation();
                    var block = new StandInPlayer.StandInBlock(material,
                            new Location(at.getWorld(), at.getBlockX(), at.getBlockY(), at.getBlockZ()));
                    call(w[0].equalsIgnoreCase("place") ? new BlockPlaceEvent(block, p) : new BlockBreakEvent(block, p));
                }
                case "cmd" -> {
                    StandInPlayer p = player(w);
                    PlayerCommandPreprocessEvent event = call(new PlayerCommandPreprocessEvent(p,
                            "/" + rest(w, line, 2)));
                    if (!event.isCancelled()) {
                        server.getLogger().info(p.getName() + " issued server command: " + event.getMessage());
                        server.dispatchCommand(p, event.getMessage().substring(1));
                    }
                }
                case "die" -> die(w);
                case "advance" -> {
                    StandInPlayer p = player(w);
                    NamespacedKey key = NamespacedKey.fromString(arg(w, 2));
                    if (key == null) {
                        throw new BadLine("Invalid advancement key: " + w[2]);
                    }
                    call(new PlayerAdvancementDoneEvent(p, () -> key));
                    server.getLogger().info(p.getName() + " has made the advancement [" + key + "]");
                }
                case "vote" -> {
                    String service = rest(w, line, 2);
                    present("Votifier");
                    server.plugins.getPlugin("Votifier").getLogger().info("Vote from " + service + " for " + w[1]);
                    call(new VotifierEvent(new Vote(service, w[1], "127.0.0.1", String.valueOf(System.currentTimeMillis()))));
                }
                case "money" -> {
                    double amount = number(arg(w, 2));
                    present("Vault");
                    server.softDepends.balances.put(StandInPlayer.offlineId(w[1]), amount);
                    server.plugins.getPlugin("Vault").getLogger().info("Balance of " + w[1] + " set to " + amount);
                }
                case "group" -> {
                    String group = arg(w, 2);
                    present("LuckPerms");
                    server.softDepends.groups.put(StandInPlayer.offlineId(w[1]), group);
                    server.plugins.getPlugin("LuckPerms").getLogger().info("Primary group of " + w[1] + " set to " + group);
                }
                default -> server.dispatchCommand(server.getConsoleSender(), line);
            }
        } catch (BadLine e) {
            server.print("Error: " + e.getMessage());
        } catch (RuntimeException e) {
            server.getLogger().log(java.util.logging.Level.SEVERE, "Exception while running '" + line + "'", e);
        }
    }

    private void join(String[] w) {
        String name = arg(w, 1);
        if (server.getPlayerExact(name) != null) {
            throw new BadLine(name + " is already online");
        }
        World world = server.getWorld(w.length > 2 ? w[2] : "world");
        if (world == null) {
            throw new BadLine("Unknown world: " + w[2] + " (worlds: " + String.join(", ", server.worlds.keySet()) + ")");
        }
        // Each join places the player at 0, 64, 0 of the chosen world, whereas a Paper server uses
        // the player's saved position or the world spawn.
        StandInPlayer p = new StandInPlayer(server, name, server.remember(name), new Location(world, 0, 64, 0));
        server.online.put(p.getUniqueId(), p);
        call(new PlayerJoinEvent(p, name + " joined the game"));
        server.getLogger().info(name + " joined the game");
    }

    /** AsyncChatEvent fires off the main thread, as on Paper; the line waits for it. */
    private void chat(String[] w, String line) {
        StandInPlayer p = player(w);
        String text = rest(w, line, 2);
        AsyncChatEvent event = new AsyncChatEvent(true, p, Component.text(text));
        Thread thread = new Thread(() -> server.plugins.callEvent(event), "Async Chat Thread");
        thread.start();
        try {
            thread.join();
        } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        // Only the original text is logged. Any change a listener makes to the event's message or
        // renderer is not applied, and nothing is sent to other players, unlike Paper, which
        // renders the chat for each viewer.
        if (!event.isCancelled()) {
            server.getLogger().info("<" + p.getName() + "> " + text);
        }
    }

    private void die(String[] w) {
        StandInPlayer p = player(w);
        DamageCause cause = w.length > 2 ? constant(DamageCause.class, w[2], "cause") : null;
        Player killer = null;
        if (w.length > 3 && (killer = server.getPlayerExact(w[3])) == null) {
            throw new BadLine("Unknown player: " + w[3]);
        }
        p.lastDamageCause = cause == null ? null : new EntityDamageEvent(p, cause, 1.0);
        p.killer = killer;
        // The message depends only on whether there is a killer. A cause such as fall still gives
        // "name died", whereas the server picks the message from the cause, for example "fell from
        // a high place".
        PlayerDeathEvent event = call(new PlayerDeathEvent(p, killer != null
                ? p.getName() + " was slain by " + killer.getName() : p.getName() + " died"));
        server.getLogger().info(event.getDeathMessage());
    }

    private <E extends Event> E call(E event) {
        server.plugins.callEvent(event);
        return event;
    }

    private void present(String plugin) {
        if (server.plugins.getPlugin(plugin) == null) {
            throw new BadLine(plugin + " is not present (started --without " + plugin + ")");
        }
    }

    private StandInPlayer player(String[] w) {
        StandInPlayer p = (StandInPlayer) server.getPlayerExact(arg(w, 1));
        if (p == null) {
            throw new BadLine("Unknown player: " + w[1] + " (not online)");
        }
        return p;
    }

    private static String arg(String[] w, int i) {
        if (w.length <= i) {
            throw new BadLine("Usage: " + USAGE.get(w[0].toLowerCase(Locale.ROOT)));
        }
        return w[i];
    }

    /** The line from its n-th word on, spaces kept. */
    private static String rest(String[] w, String line, int n) {
        arg(w, n);
        return line.split("\\s+", n + 1)[n];
    }

    private static double number(String s) {
        try {
            return Double.parseDouble(s);
        } catch (NumberFormatException e) { throw new BadLine("Not a number: " + s); }
    }

    private static <T extends Enum<T>> T constant(Class<T> type, String name, String what) {
        try {
            return Enum.valueOf(type, name.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) { throw new BadLine("Unknown " + what + ": " + name); }
    }
}
