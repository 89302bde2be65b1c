package com.norlelix.plugin.actions;

import java.util.Locale;

import net.citizensnpcs.api.CitizensAPI;
import net.citizensnpcs.api.npc.NPC;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.EntityType;

/**
 * Pont vers Citizens pour le canal PNJ.
 *
 * <p>{@link #spawn} doit etre appele depuis le thread global du serveur : c'est a l'appelant
 * (le {@link ActionDispatcher}) de s'en charger via le
 * {@link com.norlelix.plugin.scheduler.PlatformScheduler}.
 */
public final class CitizensNpcAction {

    /**
     * Cree et fait apparaitre un NPC Citizens. Retourne {@code null} en cas de succes, sinon
     * un message d'erreur court (recopie dans l'audit).
     */
    public String spawn(String worldName, double x, double y, double z, String name, String typeName) {
        World world = worldName == null ? null : Bukkit.getWorld(worldName);
        if (world == null) {
            return "monde introuvable: " + worldName;
        }
        // PLAYER is the default. An unknown type name falls back to it instead of failing.
        EntityType type = EntityType.PLAYER;
        if (typeName != null && !typeName.isBlank()) {
            try {
                // Locale.ROOT keeps locale-specific case rules from changing the enum name.
                type = EntityType.valueOf(typeName.toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException e) {
                // type inconnu -> on retombe sur PLAYER
            }
        }
        // A null or blank name gets a fixed default.
        String npcName = (name == null || name.isBlank()) ? "Norlelix" : name;

        try {
            NPC npc = CitizensAPI.getNPCRegistry().createNPC(type, npcName);
            boolean spawned = npc.spawn(new Location(world, x, y, z));
            return spawned ? null : "spawn refuse par Citizens";
        } catch (Throwable t) {
            return "erreur Citizens: " + t.getClass().getSimpleName();
        }
    }
}
