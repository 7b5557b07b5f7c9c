/*
 * Keeps one scheduled Bukkit task per player UUID for a delayed switch of PvP to off. start
 * schedules complete after the configured seconds; complete turns PvP off through the manager and
 * tells the player if online. interrupt and discard cancel a countdown with or without a message,
 * and cancelAll clears all of them. The HashMap has no locking, so every call must stay on the
 * main thread, where the scheduler also runs the tasks.
 */
package de.bellavex.pvptoggle;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

/**
 * Per-player countdown for disabling PvP, running in MAIN THREAD only.
 */
public final class PvPWarmup {

    private final PvPTogglePlugin plugin;
    private final PvPManager manager;
    /**
     * Entries are removed on completion or cancellation, so isPending and isIdle reflect only live
     * countdowns.
     */
    private final Map<UUID, BukkitTask> pending = new HashMap<>();

    public PvPWarmup(PvPTogglePlugin plugin, PvPManager manager) {
        this.plugin = plugin;
        this.manager = manager;
    }

    public boolean isIdle() {
        return pending.isEmpty();
    }

    public boolean isPending(UUID player) {
        return pending.containsKey(player);
    }

    /** Starts the disable countdown for online {@code player}. */
    public void start(Player player) {
        int seconds = plugin.config().disableWarmupSeconds();
        UUID uuid = player.getUniqueId();
        // Seconds become ticks with long arithmetic, so 5 seconds gives 100 ticks.
        BukkitTask task = plugin.getServer().getScheduler().runTaskLater(plugin,
                () -> complete(uuid), seconds * 20L);
        pending.put(uuid, task);
        player.sendMessage(plugin.messages().get("warmup-started",
                PvPMessages.secondsTag(seconds)));
    }

    /** Cancels a running countdown and tells the player it was interrupted. */
    public void interrupt(UUID player) {
        // Removing first makes a second interrupt a no-op; a null task means no countdown, so no
        // message is sent.
        BukkitTask task = pending.remove(player);
        if (task == null) {
            return;
        }
        task.cancel();
        Player online = plugin.getServer().getPlayer(player);
        if (online != null) {
            online.sendMessage(plugin.messages().get("warmup-cancelled"));
        }
    }

    /** Cancels a running countdown silently. */
    public void discard(UUID player) {
        BukkitTask task = pending.remove(player);
        if (task != null) {
            task.cancel();
        }
    }

    /** Cancels all countdowns (plugin disable). */
    public void cancelAll() {
        pending.values().forEach(BukkitTask::cancel);
        pending.clear();
    }

    private void complete(UUID player) {
        // Removed before the state change so the player no longer counts as pending once PvP is
        // off.
        pending.remove(player);
        manager.setPvpEnabled(player, false);
        manager.markDisabled(player);
        // getPlayer returns null when offline; the state change still applies, only the message is
        // skipped.
        Player online = plugin.getServer().getPlayer(player);
        if (online != null) {
            online.sendMessage(plugin.messages().get("self-disabled"));
        }
    }
}
