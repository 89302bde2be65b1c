package com.norlelix.plugin.actions;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Allowlist STRICTE des commandes executables + deny-list dure non-P2W.
 *
 * <p>Une commande n'est executee que si sa RACINE (premier token, sans {@code /}) figure
 * dans {@code actions.command-allowlist}.
 *
 * <p>Deny-list non contournable (prioritaire sur l'allowlist) : donner des objets
 * (give/i/item), argent, grades/permissions, OP/deop, ban/unban/mute, controle du
 * serveur (stop, plugman...). Toute commande qui y figure est REFUSEE meme si l'admin
 * l'a listee dans l'allowlist.
 */
public final class CommandAllowlist {

    /**
     * Racines interdites en dur, non configurables.
     */
    private static final Set<String> DENY_ROOTS = Set.of(
            // operateur / sanctions
            "op", "deop", "ban", "ban-ip", "banip", "pardon", "pardon-ip", "unban",
            "kick", "mute", "tempban", "jail",
            // objets / statut joueur
            "give", "item", "i", "giveitem", "enchant",
            "xp", "experience", "exp", "gamemode", "gm", "gmc", "gms", "gma", "gmsp",
            "defaultgamemode", "effect", "attribute", "heal", "feed", "fly", "god", "vanish",
            "invsee",
            // economie / monnaie
            "money", "eco", "economy", "pay", "balance", "bal", "givemoney", "addmoney",
            "setmoney", "cash", "coins", "tokens", "gems",
            // grades / permissions
            "luckperms", "lp", "perm", "perms", "permission", "permissions", "pex",
            "group", "groups", "manuadd", "manuaddp", "manaddp", "addgroup", "setgroup",
            "setrank", "rank", "promote", "demote", "parent",
            // teleportation / monde
            "tp", "teleport", "tphere", "tppos", "tpall", "world", "mv", "mvtp", "warp",
            "setwarp", "home", "sethome", "spawn", "setspawn",
            // controle serveur / console
            "stop", "restart", "reload", "rl", "execute", "sudo", "run",
            "as", "kill", "clear", "clearinventory", "ci", "setblock", "fill", "clone",
            "summon", "data", "datapack", "function", "schedule", "scoreboard", "team",
            "trigger", "loot", "recipe", "advancement", "bukkit", "spigot", "paper",
            "minecraft", "console", "plugman", "pl", "papi",
            // diffusion / texte
            "say", "tellraw", "me",
            // ban-list / whitelist serveur
            "ban-list", "whitelist", "save-off");

    private final Set<String> allowRoots;

    public CommandAllowlist(List<String> allowed) {
        Set<String> roots = new HashSet<>();
        if (allowed != null) {
            for (String entry : allowed) {
                String root = normalizeRoot(entry);
                // Entries that normalize to an empty root are dropped.
                if (!root.isEmpty()) {
                    roots.add(root);
                }
            }
        }
        this.allowRoots = Set.copyOf(roots);
    }

    public boolean isEmpty() {
        return allowRoots.isEmpty();
    }

    public int size() {
        return allowRoots.size();
    }

    /**
     * Verifie si {@code command} peut etre executee.
     *
     * @return {@code null} si autorisee, sinon un message d'erreur court (pour l'audit).
     */
    public String reject(String command) {
        if (command == null || command.isBlank()) {
            return "commande vide";
        }
        String cmd = command.strip();
        if (cmd.indexOf('\n') >= 0 || cmd.indexOf('\r') >= 0) {
            return "saut de ligne interdit";
        }
        // Anti-injection par separateurs de chainage ("cmd1;cmd2", "&&", pipes).
        if (cmd.contains(";") || cmd.contains("&&") || cmd.contains("||") || cmd.contains("|")) {
            return "chainage de commandes interdit";
        }
        // Uses the same normalization as the allowlist entries, so "/Foo x" matches a configured
        // "foo".
        String root = normalizeRoot(cmd);
        if (root.isEmpty()) {
            return "racine de commande introuvable";
        }
        // Checked before the deny list, so "minecraft:give" cannot bypass the "give" entry.
        if (root.indexOf(':') >= 0) {
            // Refus des namespaces (minecraft:give / essentials:give) : anti-contournement.
            return "namespace de commande interdit (" + root + ")";
        }
        if (root.indexOf('/') >= 0) {
            return "racine de commande invalide (" + root + ")";
        }
        // Deny is checked before allow, so a denied root listed in the config is still refused.
        if (DENY_ROOTS.contains(root)) {
            return "commande interdite non-P2W/admin: " + root;
        }
        if (!allowRoots.contains(root)) {
            return "hors allowlist: " + root;
        }
        return null;
    }

    private static String normalizeRoot(String raw) {
        if (raw == null) {
            return "";
        }
        String token = raw.strip().toLowerCase(Locale.ROOT);
        // Retire un eventuel slash initial et tout ce qui suit le premier mot.
        token = token.replaceFirst("^/+", "");
        int ws = 0;
        // The root ends at the first whitespace, e.g. " /Give  @p" gives "give".
        while (ws < token.length() && !Character.isWhitespace(token.charAt(ws))) {
            ws++;
        }
        token = token.substring(0, ws);
        return token.strip();
    }
}
