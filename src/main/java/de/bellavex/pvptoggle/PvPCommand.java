/*
 * Handles the /pvp command: parseArguments turns the raw arguments into a Request, and onCommand
 * sends requests about the sender to per-action handlers and requests about another player to
 * targetAction. onTabComplete suggests the same grammar. A self disable passes a chain of checks
 * (player and permission, forced world, pending warmup, current state, combat, cooldown) before it
 * changes state through PvPManager, or it hands the change to PvPWarmup. Admin changes skip those
 * checks and discard any pending warmup. Every handler fetches plugin.messages() and
 * plugin.config() when it runs, so a reload takes effect on the next command.
 */
package de.bellavex.pvptoggle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Handles {@code /pvp} and every subcommand:
 * <ul>
 *   <li>{@code /pvp on|off|status} -- own PvP state</li>
 *   <li>{@code /pvp <name|@name> on|off|status} -- another player</li>
 *   <li>{@code /pvp help}, {@code /pvp reload}</li>
 * </ul>
 * A leading {@code @} on a target name is stripped before the player is looked up.
 */
public final class PvPCommand implements CommandExecutor, TabCompleter {

    /**
     * Permission nodes checked by this class. USE is checked only through requirePlayer, so it
     * gates self on and off but not the sender's own status.
     */
    public static final String PERMISSION_USE = "pvptoggle.use";
    public static final String PERMISSION_OTHERS = "pvptoggle.others";
    public static final String PERMISSION_RELOAD = "pvptoggle.reload";
    /**
     * The three bypass nodes are only consulted in disableSelf; enabling PvP has no restrictions
     * to bypass.
     */
    public static final String PERMISSION_BYPASS_COOLDOWN = "pvptoggle.bypass.cooldown";
    public static final String PERMISSION_BYPASS_COMBAT = "pvptoggle.bypass.combat";
    public static final String PERMISSION_BYPASS_WARMUP = "pvptoggle.bypass.warmup";

    /** A parsed action, either on, off, status, reload or help. */
    enum Action {
        ON, OFF, STATUS, RELOAD, HELP;

        /**
         * Lowercases with Locale.ROOT so "ON" and "On" match, and accepts the German aliases too.
         * Unknown words return null, which parseArguments treats as a possible player name.
         */
        static Action parse(String raw) {
            switch (raw.toLowerCase(Locale.ROOT)) {
                case "on", "an", "ein" -> {
                    return ON;
                }
                case "off", "aus" -> {
                    return OFF;
                }
                case "status", "info" -> {
                    return STATUS;
                }
                case "reload" -> {
                    return RELOAD;
                }
                case "help", "hilfe", "?" -> {
                    return HELP;
                }
                default -> {
                    return null;
                }
            }
        }

        /** Whether the action can be applied to another player. */
        boolean targetable() {
            // RELOAD and HELP never take a target, so "/pvp help Steve" parses as plain help and
            // the extra word is ignored.
            return this == ON || this == OFF || this == STATUS;
        }
    }

    /** A fully parsed command invocation. */
    record Request(Action action, String targetName) {
        /**
         * @return whether the invocation targets the sender themselves
         */
        boolean isSelf() {
            // A null targetName is the only marker for a self request; parseArguments never sets
            // an empty name.
            return targetName == null;
        }
    }

    /**
     * Parses the raw arguments into a request. Pure function, so it is unit testable without a server.
     *
     * @param args the command arguments
     * @return the parsed request, or null if the arguments do not form a valid command
     */
    static Request parseArguments(String[] args) {
        // Example traces: ["on"] gives (ON, self); ["Steve","off"] and ["off","Steve"] both give
        // (OFF, "Steve"); ["Steve"] and ["Steve","reload"] give null.
        if (args.length == 0) {
            return null;
        }
        Action first = Action.parse(args[0]);
        if (first == null) {
            if (args.length < 2) {
                return null;
            }
            Action action = Action.parse(args[1]);
            return action != null && action.targetable() ? new Request(action, args[0]) : null;
        }
        // The first word wins as the action when it parses, so ["status","on"] targets a player
        // literally named "on" with STATUS.
        if (args.length >= 2 && first.targetable()) {
            return new Request(first, args[1]);
        }
        return new Request(first, null);
    }

    /**
     * SUBCOMMANDS feeds first-argument completion only; TARGET_ACTIONS is offered as the second
     * argument after a player name.
     */
    private static final List<String> SUBCOMMANDS = List.of("on", "off", "status", "help", "reload");
    private static final List<String> TARGET_ACTIONS = List.of("on", "off", "status");

    private final PvPTogglePlugin plugin;
    private final PvPManager manager;
    private final PvPWarmup warmup;

    /**
     * Create the command executor.
     *
     * @param plugin  the owning plugin
     * @param manager the PvP state manager
     * @param warmup  the disable warmup
     */
    public PvPCommand(PvPTogglePlugin plugin, PvPManager manager, PvPWarmup warmup) {
        this.plugin = plugin;
        this.manager = manager;
        this.warmup = warmup;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Every path returns true, so Bukkit never prints its own usage text; invalid input gets
        // sendUsage instead.
        Request request = parseArguments(args);
        if (request == null) {
            sendUsage(sender);
            return true;
        }
        if (!request.isSelf()) {
            targetAction(sender, request.targetName(), request.action());
            return true;
        }
        switch (request.action()) {
            case ON -> enableSelf(sender);
            case OFF -> disableSelf(sender);
            case STATUS -> statusSelf(sender);
            case RELOAD -> reload(sender);
            case HELP -> sendUsage(sender);
        }
        return true;
    }

    /** Resolves the sender as a player, sending the standard message otherwise. */
    private Player requirePlayer(CommandSender sender) {
        // Returns null after already messaging the sender, so callers only need to stop on null.
        PvPMessages m = plugin.messages();
        if (!(sender instanceof Player player)) {
            sender.sendMessage(m.get("player-only"));
            return null;
        }
        if (!player.hasPermission(PERMISSION_USE)) {
            player.sendMessage(m.get("no-permission"));
            return null;
        }
        return player;
    }

    private void enableSelf(CommandSender sender) {
        Player player = requirePlayer(sender);
        if (player == null) {
            return;
        }
        PvPMessages m = plugin.messages();
        UUID uuid = player.getUniqueId();
        // disableSelf leaves the state enabled while a warmup runs, so this check must come before
        // the already-enabled check, or "/pvp on" would report "already" instead of aborting the
        // warmup.
        if (warmup.isPending(uuid)) {
            // Re-enabling cancels a pending warmup instead of being rejected.
            warmup.discard(uuid);
            player.sendMessage(m.get("warmup-aborted"));
            return;
        }
        if (manager.isPvpEnabled(uuid)) {
            player.sendMessage(m.get("self-already", m.stateTag(true)));
            return;
        }
        manager.setPvpEnabled(uuid, true);
        player.sendMessage(m.get("self-enabled"));
    }

    private void disableSelf(CommandSender sender) {
        Player player = requirePlayer(sender);
        if (player == null) {
            return;
        }
        PvPConfig config = plugin.config();
        PvPMessages m = plugin.messages();
        UUID uuid = player.getUniqueId();

        // Checked first, so a player in a forced world is refused even while in combat or on
        // cooldown. PvPConfig compares world names case-insensitively.
        if (config.isForcedPvpWorld(player.getWorld().getName())) {
            player.sendMessage(m.get("forced-pvp-world"));
            return;
        }
        // A second "/pvp off" during a warmup is refused rather than restarting the warmup.
        if (warmup.isPending(uuid)) {
            player.sendMessage(m.get("warmup-pending"));
            return;
        }
        if (!manager.isPvpEnabled(uuid)) {
            player.sendMessage(m.get("self-already", m.stateTag(false)));
            return;
        }
        // A remaining value of 0 means the combat tag has run out. With 4 seconds left, the player
        // sees "in-combat" with 4, and nothing changes.
        if (config.blockedInCombat() && !player.hasPermission(PERMISSION_BYPASS_COMBAT)) {
            long remaining = manager.remainingCombatSeconds(uuid);
            if (remaining > 0) {
                player.sendMessage(m.get("in-combat", PvPMessages.secondsTag(remaining)));
                return;
            }
        }
        if (!player.hasPermission(PERMISSION_BYPASS_COOLDOWN)) {
            long remaining = manager.remainingDisableCooldownSeconds(uuid);
            if (remaining > 0) {
                player.sendMessage(m.get("cooldown", PvPMessages.secondsTag(remaining)));
                return;
            }
        }
        // On this path the state stays enabled and markDisabled is not called here; the disable is
        // handed to warmup.start, and a warmup of 0 seconds falls through to the instant disable
        // below.
        if (config.disableWarmupSeconds() > 0 && !player.hasPermission(PERMISSION_BYPASS_WARMUP)) {
            warmup.start(player);
            return;
        }
        manager.setPvpEnabled(uuid, false);
        manager.markDisabled(uuid);
        player.sendMessage(m.get("self-disabled"));
    }

    /**
     * Needs no permission, unlike self on and off, and so does not go through requirePlayer.
     */
    private void statusSelf(CommandSender sender) {
        PvPMessages m = plugin.messages();
        if (sender instanceof Player player) {
            sender.sendMessage(m.get("status-self",
                    m.stateTag(manager.isPvpEnabled(player.getUniqueId()))));
            return;
        }
        // Non-player senders cannot have a personal status.
        sender.sendMessage(m.get("player-only"));
    }

    private void targetAction(CommandSender sender, String name, Action action) {
        PvPMessages m = plugin.messages();
        // The permission is checked before resolving the name, so a sender without it gets no hint
        // whether the player exists.
        if (!sender.hasPermission(PERMISSION_OTHERS)) {
            sender.sendMessage(m.get("no-permission"));
            return;
        }
        Target target = resolveTarget(name);
        if (target == null) {
            // The message echoes the name without its leading @.
            sender.sendMessage(m.get("unknown-player", PvPMessages.playerTag(stripPrefix(name))));
            return;
        }
        if (action == Action.STATUS) {
            sender.sendMessage(m.get("status-other",
                    PvPMessages.playerTag(target.name()),
                    m.stateTag(manager.isPvpEnabled(target.uuid()))));
            return;
        }
        toggleOther(sender, target, action == Action.ON);
    }

    private void toggleOther(CommandSender sender, Target target, boolean enable) {
        PvPConfig config = plugin.config();
        PvPMessages m = plugin.messages();
        // "Already" is only reported when no warmup is pending. For example, if the target is
        // enabled with a disable warmup running, "/pvp Steve on" falls through, discards the
        // warmup and keeps PvP on.
        if (manager.isPvpEnabled(target.uuid()) == enable && !warmup.isPending(target.uuid())) {
            sender.sendMessage(m.get("other-already",
                    PvPMessages.playerTag(target.name()), m.stateTag(enable)));
            return;
        }
        // An admin change instantly replaces any pending self warmup and restrictions are bypassed.
        warmup.discard(target.uuid());
        // Unlike the self disable, no forced-world, combat or cooldown check runs, and
        // markDisabled is not called.
        manager.setPvpEnabled(target.uuid(), enable);
        if (config.logAdminChanges()) {
            plugin.getLogger().info(sender.getName() + " set PvP for " + target.name()
                    + " to " + (enable ? "on" : "off") + '.');
        }
        sender.sendMessage(m.get(enable ? "other-enabled" : "other-disabled",
                PvPMessages.playerTag(target.name())));
        // Returns null for offline targets. The notice is skipped when admins target themselves,
        // since they already got the other- message.
        Player onlineTarget = Bukkit.getPlayer(target.uuid());
        if (onlineTarget != null && !onlineTarget.equals(sender)) {
            onlineTarget.sendMessage(m.get(enable ? "notify-enabled" : "notify-disabled"));
        }
    }

    private void reload(CommandSender sender) {
        if (!sender.hasPermission(PERMISSION_RELOAD)) {
            sender.sendMessage(plugin.messages().get("no-permission"));
            return;
        }
        // messages() is read again after reloadPlugin rather than kept in a local, so the
        // confirmation uses what the plugin holds after reloading.
        plugin.reloadPlugin();
        sender.sendMessage(plugin.messages().get("reloaded"));
    }

    private void sendUsage(CommandSender sender) {
        PvPMessages m = plugin.messages();
        // Sections appear only with the matching permission, and the blank separator only when at
        // least one extra section follows.
        boolean others = sender.hasPermission(PERMISSION_OTHERS);
        boolean reload = sender.hasPermission(PERMISSION_RELOAD);
        sender.sendMessage(m.get("usage-header"));
        sender.sendMessage(m.plain("usage-self-on"));
        sender.sendMessage(m.plain("usage-self-off"));
        sender.sendMessage(m.plain("usage-self-status"));
        if (others || reload) {
            sender.sendMessage(Component.empty());
        }
        if (others) {
            sender.sendMessage(m.plain("usage-other-on"));
            sender.sendMessage(m.plain("usage-other-off"));
            sender.sendMessage(m.plain("usage-other-status"));
        }
        if (reload) {
            sender.sendMessage(m.plain("usage-reload"));
        }
        // The credit footer is always shown.
        sender.sendMessage(Component.empty());
        sender.sendMessage(m.plain("credit"));
    }

    /** A resolved command target. */
    private record Target(UUID uuid, String name) {
    }

    /**
     * Resolves a name to a real player. Only players who are online or have played before are accepted.
     *
     * @param input the typed name, optionally prefixed with {@code @}
     * @return the target, or null if the player is unknown
     */
    private Target resolveTarget(String input) {
        // A bare "@" strips to an empty name and is treated as unknown.
        String name = stripPrefix(input);
        if (name.isEmpty()) {
            return null;
        }
        // Online players are checked first, so their current name is used in messages.
        Player online = Bukkit.getPlayerExact(name);
        if (online != null) {
            return new Target(online.getUniqueId(), online.getName());
        }
        // Only names already known to the server are looked up; no profile lookup is made.
        OfflinePlayer cached = Bukkit.getOfflinePlayerIfCached(name);
        // A cached entry that never joined is rejected. When the cached profile has no name, the
        // typed name is shown instead.
        if (cached != null && cached.hasPlayedBefore()) {
            String resolved = cached.getName();
            return new Target(cached.getUniqueId(), resolved != null ? resolved : name);
        }
        return null;
    }

    private static String stripPrefix(String input) {
        // Removes only one leading @, so "@@Alex" becomes "@Alex".
        return input.startsWith("@") ? input.substring(1) : input;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        // Without the others permission, no player names are suggested at all, and the second
        // argument gets no suggestions.
        boolean others = sender.hasPermission(PERMISSION_OTHERS);
        if (args.length == 1) {
            List<String> completions = new ArrayList<>();
            for (String sub : SUBCOMMANDS) {
                if (sub.equals("reload") && !sender.hasPermission(PERMISSION_RELOAD)) {
                    continue;
                }
                completions.add(sub);
            }
            if (others) {
                for (String name : visiblePlayerNames(sender)) {
                    // Names are offered with @ here, where they share the list with subcommands;
                    // parsing strips it again.
                    completions.add('@' + name);
                }
            }
            return filter(completions, args[0]);
        }
        // A first word that is not an action is taken as a name, so actions are suggested. After a
        // targetable action, names are suggested, matching the "/pvp off Steve" order.
        if (args.length == 2 && others) {
            Action first = Action.parse(args[0]);
            if (first == null) {
                return filter(TARGET_ACTIONS, args[1]);
            }
            if (first.targetable()) {
                return filter(visiblePlayerNames(sender), args[1]);
            }
        }
        return Collections.emptyList();
    }

    /**
     * Lists player names, respecting vanish: vanished players only appear for players who can see them.
     */
    private static List<String> visiblePlayerNames(CommandSender sender) {
        // The console has no viewer and sees every online player, including vanished ones.
        Player viewer = sender instanceof Player player ? player : null;
        List<String> names = new ArrayList<>();
        for (Player online : Bukkit.getOnlinePlayers()) {
            if (viewer != null && !viewer.canSee(online)) {
                continue;
            }
            names.add(online.getName());
        }
        return names;
    }

    private static List<String> filter(List<String> options, String prefix) {
        // Matching ignores case but keeps each option's original casing. An empty prefix matches
        // every option.
        String lower = prefix.toLowerCase(Locale.ROOT);
        List<String> matches = new ArrayList<>();
        for (String option : options) {
            if (option.toLowerCase(Locale.ROOT).startsWith(lower)) {
                matches.add(option);
            }
        }
        return matches;
    }
}
