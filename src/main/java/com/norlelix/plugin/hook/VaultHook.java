package com.norlelix.plugin.hook;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredServiceProvider;

/**
 * Pont vers l'économie Vault. Soft-dependency : n'est instancié que si Vault et un
 * fournisseur d'économie sont présents; sinon {@link #tryCreate} retourne {@code null} et la
 * collecte économie reste désactivée.
 */
public final class VaultHook {

    private final Economy economy;

    private VaultHook(Economy economy) {
        this.economy = economy;
    }

    /**
     * Tente la détection. Retourne {@code null} si Vault est absent, si aucun fournisseur
     * d'économie n'est enregistré, ou si l'API Vault est indisponible — dans tous les cas sans
     * propager.
     */
    public static VaultHook tryCreate(Plugin plugin) {
        // No plugin named Vault means an immediate null, before any Vault API call.
        if (plugin.getServer().getPluginManager().getPlugin("Vault") == null) {
            return null;
        }
        try {
            RegisteredServiceProvider<Economy> rsp = plugin.getServer().getServicesManager()
                    .getRegistration(Economy.class);
            // A registration with a null provider is handled like no registration at all.
            if (rsp == null || rsp.getProvider() == null) {
                plugin.getLogger().info("Vault present mais aucun fournisseur d'economie enregistre: collecte economie desactivee.");
                return null;
            }
            plugin.getLogger().info("Vault economie detectee (" + rsp.getProvider().getName() + ").");
            return new VaultHook(rsp.getProvider());
        } catch (Throwable t) {
            plugin.getLogger().warning("Vault present mais economie indisponible: " + t.getMessage());
            return null;
        }
    }

    /** Solde du joueur via Vault. {@code getBalance} prend un offline player. */
    public double balanceOf(OfflinePlayer player) {
        // economy is never null, because the constructor is only reached from tryCreate after a
        // non-null provider check.
        return economy.getBalance(player);
    }
}
