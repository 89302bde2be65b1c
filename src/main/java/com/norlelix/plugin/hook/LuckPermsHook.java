package com.norlelix.plugin.hook;

import java.util.UUID;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.model.user.User;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredServiceProvider;

/**
 * Pont vers LuckPerms (groupe principal). Soft-dependency : n'est instancie que si LuckPerms
 * est present et a enregistre son service; sinon {@link #tryCreate} retourne {@code null} et la
 * collecte des rangs reste desactivee.
 */
public final class LuckPermsHook {

    private final LuckPerms luckPerms;

    private LuckPermsHook(LuckPerms luckPerms) {
        this.luckPerms = luckPerms;
    }

    /**
     * Tente la detection. Retourne {@code null} si LuckPerms est absent, si son service n'est pas
     * enregistre, ou si l'API est indisponible — dans tous les cas sans propager.
     */
    public static LuckPermsHook tryCreate(Plugin plugin) {
        // No plugin named LuckPerms means an immediate null, before any LuckPerms API call.
        if (plugin.getServer().getPluginManager().getPlugin("LuckPerms") == null) {
            return null;
        }
        try {
            RegisteredServiceProvider<LuckPerms> rsp = plugin.getServer().getServicesManager()
                    .getRegistration(LuckPerms.class);
            if (rsp == null || rsp.getProvider() == null) {
                plugin.getLogger().info("LuckPerms present mais service non enregistre: collecte des rangs desactivee.");
                return null;
            }
            plugin.getLogger().info("LuckPerms detecte.");
            return new LuckPermsHook(rsp.getProvider());
        } catch (Throwable t) {
            plugin.getLogger().warning("LuckPerms present mais API indisponible: " + t.getMessage());
            return null;
        }
    }

    /** Groupe principal du joueur charge par LuckPerms ; {@code null} s'il n'est pas charge. */
    public String primaryGroup(UUID uuid) {
        User user = luckPerms.getUserManager().getUser(uuid);
        return user != null ? user.getPrimaryGroup() : null;
    }
}
