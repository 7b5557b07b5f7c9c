package de.bellavex.pvptoggle;

import java.util.UUID;

import org.bukkit.Statistic;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/** Join-time duties: new-player protection and status info. The join itself is never cancelled. */
public final class PvPSessionListener implements Listener {

    /**
     * 20 ticks per second times 60 seconds.
     */
    private static final int TICKS_PER_MINUTE = 1200;

    private final PvPTogglePlugin plugin;
    private final PvPManager manager;
    private final PvPWarmup warmup;

    public PvPSessionListener(PvPTogglePlugin plugin, PvPManager manager, PvPWarmup warmup) {
        this.plugin = plugin;
        this.manager = manager;
        this.warmup = warmup;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        UUID uuid = player.getUniqueId();
        PvPConfig config = plugin.config();
        PvPMessages messages = plugin.messages();

        // A player with an explicit choice is managed like any other player, even if young.
        if (config.newPlayerProtection() && !manager.hasExplicitChoice(uuid)
                && playtimeMinutes(player) < config.newPlayerPlaytimeMinutes()) {
            // Only players with no stored choice and less playtime than the threshold are
            // protected.
            manager.beginNewcomerProtection(uuid);
            player.sendMessage(messages.get("newcomer-protected",
                    PvPMessages.minutesTag(config.newPlayerPlaytimeMinutes())));
            // Newcomers get only the protection notice, not the join-state message.
            return;
        }

        if (config.showStateOnJoin()) {
            boolean enabled = manager.isPvpEnabled(uuid);
            // The state is shown only when it differs from the default.
            if (enabled != config.defaultPvp()) {
                player.sendMessage(messages.get("join-state", messages.stateTag(enabled)));
            }
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        UUID uuid = event.getPlayer().getUniqueId();
        warmup.discard(uuid); // never apply an action to a logged-out player
        // The warm-up is discarded before the timers are dropped.
        manager.handleQuit(uuid);
    }

    /**
     * Periodic check: ends protection once the playtime threshold is reached (or the config was
     * switched off meanwhile) and tells the player their resulting state. Offline players simply
     * lose the protection.
     */
    public void expireNewcomerProtection() {
        PvPConfig config = plugin.config();
        PvPMessages messages = plugin.messages();
        boolean protectionActive = config.newPlayerProtection();
        int thresholdMinutes = config.newPlayerPlaytimeMinutes();

        for (UUID uuid : manager.newcomerSnapshot()) {
            Player player = plugin.getServer().getPlayer(uuid);
            if (player == null) {
                manager.endNewcomerProtection(uuid);
                continue;
            }
            // When protection is switched off in the config, every remaining newcomer is released
            // on the next run.
            if (protectionActive && playtimeMinutes(player) < thresholdMinutes) continue;

            manager.endNewcomerProtection(uuid);
            player.sendMessage(messages.get("newcomer-expired",
                    messages.stateTag(manager.isPvpEnabled(uuid))));
        }
    }

    private static int playtimeMinutes(Player player) {
        // PLAY_ONE_MINUTE counts ticks. Integer division rounds down, so 2399 ticks give 1 minute.
        return player.getStatistic(Statistic.PLAY_ONE_MINUTE) / TICKS_PER_MINUTE;
    }
}
