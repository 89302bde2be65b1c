/*
 * Handles /norlelix by lowercasing the first argument and dispatching to one of four subcommands,
 * falling back to status when no argument is given. Status and update fetch the update manager,
 * phone-home client and action dispatcher from the plugin on every call, treating null as
 * unavailable rather than caching anything. Tab completion offers the same subcommand names
 * filtered by the typed prefix.
 */
package com.norlelix.plugin.command;

import com.norlelix.plugin.NorlelixPlugin;
import com.norlelix.plugin.actions.ActionDispatcher;
import com.norlelix.plugin.phonehome.PhoneHomeClient;
import com.norlelix.plugin.update.UpdateManager;

import java.util.List;
import java.util.Locale;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;

/**
 * Commande {@code /norlelix} : état du collecteur, rechargement de la configuration, event de
 * test et détail de la mise à jour. La clé API n'est jamais affichée.
 */
public final class NorlelixCommand implements TabExecutor {

    /**
     * Used only for tab completion, so a new case in the switch must also be added here to be
     * suggested.
     */
    private static final List<String> SUBCOMMANDS = List.of("status", "reload", "test", "update");

    private final NorlelixPlugin plugin;

    public NorlelixCommand(NorlelixPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Locale.ROOT keeps matching independent of the server's default locale, so "STATUS" or
        // "Status" still resolve; arguments after the first are ignored.
        String sub = args.length > 0 ? args[0].toLowerCase(Locale.ROOT) : "status";
        switch (sub) {
            case "status" -> sendStatus(sender);
            case "reload" -> {
                plugin.reloadSettings();
                sender.sendMessage("[Norlelix] Configuration rechargee.");
            }
            case "test" -> {
                boolean sent = plugin.enqueueTestEvent();
                sender.sendMessage(sent
                        ? "[Norlelix] Event de test empile (envoi au prochain batch)."
                        : "[Norlelix] Phone-home non configure (api.key / api.url manquants).");
            }
            case "update" -> sendUpdate(sender);
            default -> sender.sendMessage("[Norlelix] Usage: /" + label + " <status|reload|test|update>");
        }
        // Always returning true stops Bukkit from printing the plugin.yml usage; unknown
        // subcommands get their own usage line instead.
        return true;
    }

    /** Affiche le détail de l'état de mise à jour automatique. */
    private void sendUpdate(CommandSender sender) {
        UpdateManager updates = plugin.updateManager();
        // A null manager is reported to the sender instead of being dereferenced.
        if (updates == null) {
            sender.sendMessage("[Norlelix] Mise a jour automatique indisponible (plugin en cours d'arret).");
            return;
        }
        for (String line : updates.describeDetail()) {
            sender.sendMessage("[Norlelix] " + line);
        }
    }

    private void sendStatus(CommandSender sender) {
        // The version and update status are sent before the client null check, so they still
        // appear while phone-home is inactive.
        PhoneHomeClient client = plugin.phoneHomeClient();
        sender.sendMessage("[Norlelix] v" + plugin.getDescription().getVersion());
        UpdateManager updates = plugin.updateManager();
        if (updates != null) {
            sender.sendMessage("[Norlelix] " + updates.describeStatus());
        }
        if (client == null) {
            sender.sendMessage("[Norlelix] Phone-home: INACTIF (cle/URL non configurees, cle jamais affichee).");
            return;
        }
        // The queue counters and dispatcher summary are only reachable when the client exists.
        sender.sendMessage("[Norlelix] Phone-home: ACTIF" + (client.isCircuitOpen() ? " (circuit ouvert: API injoignable, retry en cours)" : ""));
        sender.sendMessage("[Norlelix] File: " + client.queuedCount() + " en attente, "
                + client.sentCount() + " envoyes, " + client.droppedCount() + " perdus (drop controle).");
        ActionDispatcher dispatcher = plugin.actionDispatcher();
        if (dispatcher != null) {
            sender.sendMessage("[Norlelix] " + dispatcher.describe());
        }
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (args.length == 1) {
            // For example "RE" becomes "re" and yields ["reload"], while an empty argument yields
            // all four names; from the second argument on, nothing is suggested.
            String prefix = args[0].toLowerCase(Locale.ROOT);
            return SUBCOMMANDS.stream().filter(s -> s.startsWith(prefix)).toList();
        }
        return List.of();
    }
}
