package de.bellavex.pvptoggle;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/** Owns persisted PvP choices, time gates and per-player timer bookkeeping. */
public final class PvPManager {

    private final PvPTogglePlugin plugin;
    private final File dataFile;

    /** Persisted choices. Absence means "still on the global default". */
    private final Map<UUID, Boolean> states = new ConcurrentHashMap<>();
    /** Last successful disable, used for the global disable cooldown. */
    private final Map<UUID, Long> lastDisable = new ConcurrentHashMap<>();
    /** Deadline of the "in combat" window. */
    private final Map<UUID, Long> combatUntil = new ConcurrentHashMap<>();
    /** Players currently under temporary new-player protection. */
    private final Set<UUID> newcomers = ConcurrentHashMap.newKeySet();

    private final AtomicBoolean dirty = new AtomicBoolean(false);
    private final Object ioLock = new Object();

    public PvPManager(PvPTogglePlugin plugin) {
        this.plugin = plugin;
        this.dataFile = new File(plugin.getDataFolder(), "players.yml");
    }

    /** Loads the players.yml into memory. */
    public void load() {
        // Clears only the stored choices. Timers and newcomer flags are kept across a reload.
        states.clear();
        if (!dataFile.isFile()) return;

        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(dataFile);
        ConfigurationSection section = yaml.getConfigurationSection("players");
        if (section == null) return;

        for (String key : section.getKeys(false)) {
            try {
                // Bukkit's getBoolean reads a non-boolean value as false, which means PvP off.
                states.put(UUID.fromString(key), section.getBoolean(key));
            } catch (IllegalArgumentException ignored) {
                plugin.getLogger().warning("Skipping invalid UUID in players.yml: " + key);
            }
        }
        plugin.getLogger().info("Loaded " + states.size() + " stored PvP settings.");
    }

    // --- state -------------------------------------------------------------------------------

    public boolean isPvpEnabled(UUID uuid) {
        Boolean stored = states.get(uuid);
        // A stored choice always wins over newcomer protection and the default.
        if (stored != null) return stored;
        // A newcomer is protected even if the global default would allow PvP.
        if (!newcomers.isEmpty() && newcomers.contains(uuid)) return false;
        // The default is read from the current config on each call.
        return plugin.config().defaultPvp();
    }

    /** Whether the player has an explicitly stored choice instead of the plain default. */
    public boolean hasExplicitChoice(UUID uuid) {
        return states.containsKey(uuid);
    }

    /** Stores a player's choice and marks the data for the next save when it changed. */
    public void setPvpEnabled(UUID uuid, boolean enabled) {
        newcomers.remove(uuid); // an explicit choice ends new-player protection
        Boolean previous = states.put(uuid, enabled);
        // Marks the data dirty for a new entry or a changed value. Writing the same value again
        // causes no save.
        if (previous == null || previous != enabled) {
            dirty.set(true);
        }
    }

    // --- new-player protection ----------------------------------------------------------------

    public void beginNewcomerProtection(UUID uuid) {
        newcomers.add(uuid);
    }

    public boolean isNewcomerProtected(UUID uuid) {
        return newcomers.contains(uuid);
    }

    public void endNewcomerProtection(UUID uuid) {
        newcomers.remove(uuid);
    }

    /** A thread-safe snapshot of the currently protected newcomers. */
    public Set<UUID> newcomerSnapshot() {
        // Callers iterate this copy while ending protection, which changes the live set.
        return Set.copyOf(newcomers);
    }

    // --- timers ------------------------------------------------------------------------------

    /** Seconds the player still has to wait after a disable, 0 when ready. */
    public long remainingDisableCooldownSeconds(UUID uuid) {
        int cooldown = plugin.config().disableCooldownSeconds();
        if (cooldown <= 0) return 0;
        Long last = lastDisable.get(uuid);
        if (last == null) return 0;
        // Example: with a 60 s cooldown and a disable 59.2 s ago, 800 ms are left, which is
        // reported as 1 s.
        long remainingMs = last + cooldown * 1000L - System.currentTimeMillis();
        return remainingMs <= 0 ? 0 : toSeconds(remainingMs);
    }

    public void markDisabled(UUID uuid) {
        lastDisable.put(uuid, System.currentTimeMillis());
    }

    /** Opens (or refreshes) the combat window for the given player. */
    public void tagCombat(UUID uuid) {
        PvPConfig config = plugin.config();
        // With combat blocking off, no window is recorded, so remainingCombatSeconds stays 0.
        if (config.combatSeconds() <= 0 || !config.blockedInCombat()) return;
        // Each tag overwrites the deadline, counting the full window again from now.
        combatUntil.put(uuid, System.currentTimeMillis() + config.combatSeconds() * 1000L);
    }

    /** Seconds left in the player's combat window, 0 when not in combat. */
    public long remainingCombatSeconds(UUID uuid) {
        Long until = combatUntil.get(uuid);
        if (until == null) return 0;
        long remainingMs = until - System.currentTimeMillis();
        if (remainingMs <= 0) {
            // Expired entries are only removed here, when read.
            combatUntil.remove(uuid);
            return 0;
        }
        return toSeconds(remainingMs);
    }

    /** Drops all per-session timers and newcomer flags of the given player. */
    public void handleQuit(UUID uuid) {
        // The disable cooldown does not survive a rejoin.
        lastDisable.remove(uuid);
        combatUntil.remove(uuid);
        newcomers.remove(uuid);
    }

    // --- persistence -------------------------------------------------------------------------

    /** Writes the file asynchronously when there are pending changes. */
    public void flushIfDirty() {
        // The flag is cleared before the write. A change made while writing sets it again, and the
        // next flush picks it up.
        if (!dirty.compareAndSet(true, false)) return;
        // The snapshot is copied on the calling thread; the async task writes only that copy.
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> write(new HashMap<>(states)));
    }

    /** Synchronous save. */
    public void saveNow() {
        // Cleared before writing; a failed write sets the flag again.
        dirty.set(false);
        write(new HashMap<>(states));
    }

    private void write(Map<UUID, Boolean> snapshot) {
        // Serializes the async flush and the synchronous save, which both write the same file.
        synchronized (ioLock) {
            YamlConfiguration yaml = new YamlConfiguration();
            ConfigurationSection section = yaml.createSection("players");
            snapshot.forEach((uuid, enabled) -> section.set(uuid.toString(), enabled));
            try {
                File parent = dataFile.getParentFile();
                if (parent != null) parent.mkdirs();
                yaml.save(dataFile);
            } catch (IOException exception) {
                dirty.set(true); // try again on the next flush
                plugin.getLogger().log(Level.SEVERE, "Could not save players.yml.", exception);
            }
        }
    }

    /** Rounds up to whole seconds so a remaining value shown to the player never hits 0 early. */
    private static long toSeconds(long millis) {
        // Examples: 1001 ms becomes 2 and 1 ms becomes 1. Zero or negative input also gives 1, so
        // callers check for expiry first.
        return Math.max(1, (millis + 999) / 1000);
    }
}
