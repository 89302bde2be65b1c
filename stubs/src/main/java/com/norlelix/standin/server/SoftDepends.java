/* Stand-ins for the soft-dependency plug-ins (Vault with an economy, LuckPerms, Citizens, Votifier): present by
   name, with their services answered from the console lines money/group. */
package com.norlelix.standin.server;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.logging.Logger;
import net.citizensnpcs.api.CitizensAPI;
import net.citizensnpcs.api.CitizensPlugin;
import net.citizensnpcs.api.npc.NPC;
import net.citizensnpcs.api.npc.NPCRegistry;
import net.luckperms.api.LuckPerms;
import net.luckperms.api.model.user.User;
import net.luckperms.api.model.user.UserManager;
import net.milkbowl.vault.economy.Economy;
import org.bukkit.*;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.plugin.*;

final class SoftDepends {
    static final List<String> ALL = List.of("Vault", "LuckPerms", "Citizens", "Votifier");
    final Map<UUID, Double> balances = new ConcurrentHashMap<>();
    final Map<UUID, String> groups = new ConcurrentHashMap<>();
    final List<String> present = new ArrayList<>();

    SoftDepends(StandInServer server, Set<String> without) {
        CitizensAPI.setImplementation(null);
        for (String name : ALL) {
            if (without.stream().anyMatch(name::equalsIgnoreCase)) {
                continue;
            }
            StandInPlugin plugin = name.equals("Citizens") ? new Citizens(server) : new StandInPlugin(server, name);
            server.plugins.add(plugin);
            present.add(name);
            switch (name) {
                case "Vault" -> server.plugins.register(Economy.class, new Economy() {
                    @Override public String getName() { return "StandInEconomy"; }

                    @Override
                    public double getBalance(OfflinePlayer player) {
                        return balances.getOrDefault(player.getUniqueId(), 0.0);
                    }
                }, plugin, ServicePriority.Normal);
                case "LuckPerms" -> {
                    // Every UserManager and User method other than getUser and getPrimaryGroup
                    // throws UnsupportedOperationException, which LuckPerms does not do; getUser
                    // finds only online players.
                    UserManager users = proxy(UserManager.class, "getUser", a -> {
                        Player p = a[0] instanceof UUID id ? server.getPlayer(id) : server.getPlayerExact((String) a[0]);
                        return p == null ? null
                                : proxy(User.class, "getPrimaryGroup", b -> groups.getOrDefault(p.getUniqueId(), "default"));
                    });
                    server.plugins.register(LuckPerms.class, proxy(LuckPerms.class, "getUserManager", a -> users),
                            plugin, ServicePriority.Normal);
                }
                case "Citizens" -> CitizensAPI.setImplementation((Citizens) plugin);
                default -> { }
            }
        }
    }

    /** An implementation of type answering only the given method; the others throw. */
    private static <T> T proxy(Class<T> type, String method, Function<Object[], Object> answer) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (p, m, a) -> {
            if (m.getName().equals(method)) {
                return answer.apply(a);
            }
            return switch (m.getName()) {
                case "equals" -> p == a[0];
                case "hashCode" -> System.identityHashCode(p);
                case "toString" -> "StandIn" + type.getSimpleName();
                default -> throw new UnsupportedOperationException(type.getSimpleName() + "." + m.getName()
                        + " is not part of the stand-in");
            };
        }));
    }

    static class StandInPlugin implements Plugin {
        private final StandInServer server;
        private final PluginDescriptionFile description;
        private final Logger logger;

        StandInPlugin(StandInServer server, String name) {
            this.server = server;
            this.description = new PluginDescriptionFile(name, "standin", "none");
            this.logger = server.newLogger("[" + name + "] ");
        }

        @Override public String getName() { return description.getName(); }
        @Override public Server getServer() { return server; }
        @Override public Logger getLogger() { return logger; }
        @Override public File getDataFolder() { return server.folder.resolve("plugins").resolve(getName()).toFile(); }
        @Override public PluginDescriptionFile getDescription() { return description; }

        @Override
        public void onEnable() { }

        @Override
        public void onDisable() { }
    }

    /** Citizens: its NPCs print their name, type and location when spawned. */
    static final class Citizens extends StandInPlugin implements CitizensPlugin, NPCRegistry {
        Citizens(StandInServer server) { super(server, "Citizens"); }
        @Override public NPCRegistry getNPCRegistry() { return this; }

        @Override
        public NPC createNPC(EntityType type, String name) {
            return new NPC() {
                @Override public String getName() { return name; }

                @Override
                public boolean spawn(Location at) {
                    // No entity is placed in any world: spawn only logs the line and reports
                    // success, where Citizens would spawn an entity for the NPC.
                    getLogger().info("Spawned NPC " + name + " (" + type + ") at " + at.getWorld().getName() + " "
                            + at.getX() + " " + at.getY() + " " + at.getZ());
                    return true;
                }
            };
        }
    }
}
