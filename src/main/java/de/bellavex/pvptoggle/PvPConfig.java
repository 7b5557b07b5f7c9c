package de.bellavex.pvptoggle;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.bukkit.configuration.file.FileConfiguration;

/**
 * Typed, immutable view of {@code config.yml}. All values are read once on construction.
 */
public final class PvPConfig {

    /** The {@code config-version} this plugin release expects. */
    public static final int EXPECTED_VERSION = 2;

    /**
     * All fields are final; a reload needs a new PvPConfig built from the reloaded file.
     */
    private final int configVersion;
    private final String language;

    private final boolean defaultPvp;
    private final boolean showStateOnJoin;

    private final int disableWarmupSeconds;
    private final int disableCooldownSeconds;
    private final boolean blockedInCombat;
    private final int combatSeconds;

    private final boolean newPlayerProtection;
    private final int newPlayerPlaytimeMinutes;
    private final Set<String> forcedPvpWorlds;

    private final boolean protectProjectiles;
    private final boolean protectPotions;
    private final boolean protectExplosions;
    private final boolean protectPets;
    private final boolean protectFishingRod;
    private final boolean protectPlayerFire;
    private final boolean protectEnvironmentalFire;

    private final boolean logAdminChanges;
    private final boolean blockedInActionbar;
    private final int blockedCooldownSeconds;

    /**
     * @param source the loaded configuration
     */
    public PvPConfig(FileConfiguration source) {
        // A missing key reads as 0, which can never equal EXPECTED_VERSION (2).
        this.configVersion = source.getInt("config-version", 0);
        // The language value is taken as written and not checked against any list here.
        this.language = source.getString("language", "en");
        this.defaultPvp = source.getBoolean("default-pvp", true);
        this.showStateOnJoin = source.getBoolean("show-state-on-join", true);

        // Negative values are clamped to 0. A warmup of 0 means an instant disable, and a cooldown
        // of 0 means none.
        this.disableWarmupSeconds = Math.max(0, source.getInt("disable.warmup-seconds", 5));
        this.disableCooldownSeconds = Math.max(0, source.getInt("disable.cooldown-seconds", 15));
        this.blockedInCombat = source.getBoolean("disable.blocked-in-combat", true);
        // A negative combat duration becomes 0 and is never stored below it.
        this.combatSeconds = Math.max(0, source.getInt("disable.combat-seconds", 10));

        this.newPlayerProtection = source.getBoolean("new-player-protection.enabled", false);
        // The floor is 1, not 0: a configured 0 or -5 both become 1 minute.
        this.newPlayerPlaytimeMinutes = Math.max(1, source.getInt("new-player-protection.playtime-minutes", 30));

        // Names are lower-cased so isForcedPvpWorld ignores case. "World" and "world" collapse
        // into one entry.
        Set<String> worlds = new HashSet<>();
        for (String world : source.getStringList("worlds.forced-pvp")) {
            worlds.add(world.toLowerCase(Locale.ROOT));
        }
        // Set.copyOf gives an unmodifiable set, so the configured worlds cannot change after
        // construction.
        this.forcedPvpWorlds = Set.copyOf(worlds);

        this.protectProjectiles = source.getBoolean("protection.projectiles", true);
        this.protectPotions = source.getBoolean("protection.potions", true);
        this.protectExplosions = source.getBoolean("protection.explosions", true);
        this.protectPets = source.getBoolean("protection.pets", true);
        this.protectFishingRod = source.getBoolean("protection.fishing-rod", true);
        this.protectPlayerFire = source.getBoolean("protection.player-fire", true);
        // Unlike the other protection flags, this one defaults to false.
        this.protectEnvironmentalFire = source.getBoolean("protection.environmental-fire", false);

        this.logAdminChanges = source.getBoolean("log-admin-changes", true);
        this.blockedInActionbar = source.getBoolean("display.blocked-in-actionbar", true);
        // 0 is allowed and disables the repeat cooldown between action bar messages.
        this.blockedCooldownSeconds = Math.max(0, source.getInt("display.blocked-cooldown-seconds", 3));
    }

    /**
     * @return the config-version value present in the file
     */
    public int configVersion() {
        return configVersion;
    }

    /**
     * @return the configured language
     */
    public String language() {
        return language;
    }

    /**
     * @return whether PvP is enabled for players without a stored state
     */
    public boolean defaultPvp() {
        return defaultPvp;
    }

    /**
     * @return whether the personal state is shown on join
     */
    public boolean showStateOnJoin() {
        return showStateOnJoin;
    }

    /**
     * @return the disable warmup duration in seconds, 0 for an instant disable
     */
    public int disableWarmupSeconds() {
        return disableWarmupSeconds;
    }

    /**
     * @return the disable cooldown duration in seconds
     */
    public int disableCooldownSeconds() {
        return disableCooldownSeconds;
    }

    /**
     * @return whether disabling PvP is blocked while in combat
     */
    public boolean blockedInCombat() {
        return blockedInCombat;
    }

    /**
     * @return the combat duration in seconds
     */
    public int combatSeconds() {
        return combatSeconds;
    }

    /**
     * @return whether the new-player protection is active
     */
    public boolean newPlayerProtection() {
        return newPlayerProtection;
    }

    /**
     * @return the playtime threshold in minutes for new-player protection
     */
    public int newPlayerPlaytimeMinutes() {
        return newPlayerPlaytimeMinutes;
    }

    /**
     * @return whether projectile protection is enabled
     */
    public boolean protectProjectiles() {
        return protectProjectiles;
    }

    /**
     * @return whether potion protection is enabled
     */
    public boolean protectPotions() {
        return protectPotions;
    }

    /**
     * @return whether explosion protection is enabled
     */
    public boolean protectExplosions() {
        return protectExplosions;
    }

    /**
     * @return whether pet protection is enabled
     */
    public boolean protectPets() {
        return protectPets;
    }

    /**
     * @return whether fishing-rod protection is enabled
     */
    public boolean protectFishingRod() {
        return protectFishingRod;
    }

    /**
     * @return whether player-caused fire protection is enabled
     */
    public boolean protectPlayerFire() {
        return protectPlayerFire;
    }

    /**
     * @return whether environmental fire protection is enabled
     */
    public boolean protectEnvironmentalFire() {
        return protectEnvironmentalFire;
    }

    /**
     * @return whether admin PvP changes are written to the console
     */
    public boolean logAdminChanges() {
        return logAdminChanges;
    }

    /**
     * @return whether blocked PvP hits show an action bar explanation
     */
    public boolean blockedInActionbar() {
        return blockedInActionbar;
    }

    /**
     * @return the action bar repeat cooldown in seconds
     */
    public int blockedCooldownSeconds() {
        return blockedCooldownSeconds;
    }

    /**
     * @param worldName the world name to check
     * @return whether players are forced to keep PvP enabled in this world
     */
    public boolean isForcedPvpWorld(String worldName) {
        // With no forced worlds the empty check returns false before the name is lower-cased.
        // Matching is case-insensitive because both sides are lower-cased with Locale.ROOT.
        return !forcedPvpWorlds.isEmpty() && forcedPvpWorlds.contains(worldName.toLowerCase(Locale.ROOT));
    }
}
