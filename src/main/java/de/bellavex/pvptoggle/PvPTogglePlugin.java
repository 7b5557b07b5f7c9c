/*
 * Bootstraps the plugin: writes the default config and bundled language files, builds the config
 * and message snapshots, loads the player-state manager, and wires the /pvp command and two
 * listeners to that one manager and warmup. A repeating main-thread task flushes pending state and
 * expires newcomer protection. Config and messages live in volatile fields that reloadPlugin
 * replaces whole, so readers get either the old or the new object. On disable, countdowns are
 * cancelled before state is saved.
 */
package de.bellavex.pvptoggle;

import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;

public final class PvPTogglePlugin extends JavaPlugin {

    public static final String AUTHOR = "examplecoder";

    /**
     * 20 ticks per second times 60 gives 1200 ticks, one minute at the normal tick rate.
     */
    private static final long MAINTENANCE_INTERVAL_TICKS = 20L * 60L;

    private volatile PvPConfig config;
    private volatile PvPMessages messages;

    private PvPManager manager;
    private PvPWarmup warmup;

    @Override
    public void onEnable() {
        saveDefaultConfig();
        for (String lang : PvPMessages.BUNDLED_LANGUAGES) {
            // Passing false keeps language files already on disk, so server edits survive
            // restarts.
            saveResource("lang/" + lang + ".yml", false);
        }

        config = new PvPConfig(getConfig());
        messages = PvPMessages.load(this, config.language());
        // Must follow the config assignment because it reads configVersion from it.
        warnOnOutdatedConfig();

        manager = new PvPManager(this);
        manager.load();
        // Built after the manager, which it receives.
        warmup = new PvPWarmup(this, manager);

        PluginCommand command = getCommand("pvp");
        // A null command means plugin.yml lacks /pvp; returning here leaves listeners and the
        // timer unregistered.
        if (command == null) {
            getLogger().severe("Command /pvp is missing from plugin.yml - disabling plugin.");
            getServer().getPluginManager().disablePlugin(this);
            return;
        }
        PvPCommand executor = new PvPCommand(this, manager, warmup);
        command.setExecutor(executor);
        command.setTabCompleter(executor);

        // Held in a local so the timer below calls the same instance that is registered.
        PvPSessionListener sessionListener = new PvPSessionListener(this, manager, warmup);
        getServer().getPluginManager().registerEvents(new PvPDamageListener(this, manager, warmup), this);
        getServer().getPluginManager().registerEvents(sessionListener, this);

        // First run waits a full interval, then repeats every 1200 ticks on the main thread.
        getServer().getScheduler().runTaskTimer(this, () -> {
            manager.flushIfDirty();
            sessionListener.expireNewcomerProtection();
        }, MAINTENANCE_INTERVAL_TICKS, MAINTENANCE_INTERVAL_TICKS);

        getLogger().info("v" + getPluginMeta().getVersion() + " by " + AUTHOR
                + " - enabled (language: " + messages.languageCode()
                + ", default PvP: " + (config.defaultPvp() ? "on" : "off") + ")");
    }

    @Override
    public void onDisable() {
        // Null checks cover an onEnable that failed before these fields were assigned.
        if (warmup != null) {
            warmup.cancelAll();
        }
        if (manager != null) {
            manager.saveNow();
        }
        getLogger().info("Disabled - player states saved.");
    }

    /** Re-reads config.yml and the active language file from disk. */
    public void reloadPlugin() {
        reloadConfig();
        // The config object is rebuilt before messages because the language code comes from it.
        config = new PvPConfig(getConfig());
        messages = PvPMessages.load(this, config.language());
        warnOnOutdatedConfig();
    }

    public PvPConfig config() {
        return config;
    }

    public PvPMessages messages() {
        return messages;
    }

    private void warnOnOutdatedConfig() {
        int version = config.configVersion();
        if (version != PvPConfig.EXPECTED_VERSION) {
            getLogger().warning("config.yml is version " + version + ", expected "
                    + PvPConfig.EXPECTED_VERSION + ". Missing entries fall back"
                    + " to their defaults. To update, rename the file and let it be"
                    + " recreated.");
        }
    }
}
