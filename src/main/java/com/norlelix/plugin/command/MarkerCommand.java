package com.norlelix.plugin.command;

import com.norlelix.plugin.NorlelixPlugin;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

/**
 * Commande de marqueur : dépose un marqueur temporel (label libre) dans la file du
 * phone-home. Sans collecteur configuré, on le signale à l'expéditeur plutôt que d'échouer en
 * silence.
 */
public final class MarkerCommand implements CommandExecutor {

    /** Longueur max d'un label de marqueur. */
    private static final int MAX_MARKER_LENGTH = 120;

    private final NorlelixPlugin plugin;

    public MarkerCommand(NorlelixPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length == 0) {
            sender.sendMessage("[Norlelix] Usage: /" + label + " <label>");
            return true;
        }

        // Arguments are rejoined with single spaces, so a multi-word label arrives as one string.
        String marker = String.join(" ", args);
        // Labels longer than 120 characters are cut to their first 120 rather than refused, and
        // the reply echoes the cut text.
        if (marker.length() > MAX_MARKER_LENGTH) {
            marker = marker.substring(0, MAX_MARKER_LENGTH);
        }

        // False means no collector is configured. The command still returns true, so Bukkit does
        // not add its own usage line.
        boolean enqueued = plugin.enqueueMarker(sender.getName(), marker);
        sender.sendMessage(enqueued
                ? "[Norlelix] Marqueur « " + marker + " » empile."
                : "[Norlelix] Phone-home non configure: marqueur ignore.");
        return true;
    }
}
