/*
 * Checks the rules the features rest on, one at a time. Argument parsing is tested by calling
 * PvPCommand.parseArguments directly, and the defaults and clamping of PvPConfig by building it
 * from an in-memory YAML, without a server. The other tests start the server through
 * ServerTestBase and check the order of the off-request checks, language code handling, the
 * per-attacker notice cooldown, how a player's own choice ends newcomer protection and each
 * protection switch, relying, as in JobsTest, on state carried from step to step.
 */
package de.bellavex.pvptoggle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import de.bellavex.pvptoggle.PvPCommand.Action;
import de.bellavex.pvptoggle.PvPCommand.Request;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.event.entity.EntityCombustByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.entity.PotionSplashEvent;
import org.bukkit.event.player.PlayerFishEvent;
import org.bukkit.potion.PotionType;
import org.junit.jupiter.api.Test;
import standin.StandInPlayer;
import standin.Things;

/** The rules the jobs rest on. */
class RulesTest extends ServerTestBase {

    private static Request parse(String... args) {
        return PvPCommand.parseArguments(args);
    }

    @Test
    void parseArgumentsTakesBothOrdersAliasesAndNames() {
        // No arguments give no request.
        assertNull(parse());
        // Words are matched ignoring case, and a lone action means the sender's own PvP, with a
        // null target.
        assertEquals(new Request(Action.ON, null), parse("EIN"));
        // The name may stand before or after the action.
        assertEquals(new Request(Action.OFF, "Steve"), parse("Steve", "aus"));
        assertEquals(new Request(Action.STATUS, "Steve"), parse("info", "Steve"));
        // When both words could be actions, the @ word is taken as the name, and the @ stays in
        // the target.
        assertEquals(new Request(Action.STATUS, "@info"), parse("@info", "status"));
        // A help word wins over a name and drops it.
        assertEquals(new Request(Action.HELP, null), parse("?", "Steve"));
        // A lone name gives no request, and so does a name with reload, which is not a per-player
        // action.
        assertNull(parse("Steve"));
        assertNull(parse("Steve", "reload"));
    }

    @Test
    void disableChecksRunInOrderAndEachBypassSkipsOnlyItsOwn() throws Exception {
        // Warmup 1 second, cooldown 60 seconds, combat 1 second, and arena is a forced-PvP world.
        start("disable.warmup-seconds", 1, "disable.cooldown-seconds", 60, "disable.combat-seconds", 1,
                "worlds.forced-pvp", List.of("arena"));
        StandInPlayer steve = join("Steve");
        StandInPlayer alex = join("Alex");
        StandInPlayer bob = server.join("Bob", false, "Arena", 0);
        bob.give(PvPCommand.PERMISSION_BYPASS_WARMUP);
        // Bob's warmup bypass does not skip the world check, which refuses him first.
        run(bob, "pvp off");
        assertLast(bob.messages, "PvP cannot be turned off in this world.");

        run(steve, "pvp off");
        assertLast(steve.messages, "turns off in 1 seconds");
        // A second off during the warmup is reported, not restarted.
        run(steve, "pvp off");
        assertLast(steve.messages, "already turning off");
        // 20 ticks finish the 1-second warmup.
        ticks(20);
        run(steve, "pvp off");
        assertLast(steve.messages, "Your PvP is already OFF.");
        run(steve, "pvp on");
        // Turning on and then being hit puts Steve in combat for 1 second, which refuses the next
        // off.
        hit(alex, steve);
        run(steve, "pvp off");
        assertLast(steve.messages, "You are in combat. Try again in 1 seconds.");
        // The combat bypass skips only the combat check, so the next check, the 60-second
        // cooldown, now refuses him.
        steve.give(PvPCommand.PERMISSION_BYPASS_COMBAT);
        run(steve, "pvp off");
        assertLast(steve.messages, "Try again in 60 seconds.");
        // With the cooldown bypass as well, the warmup still applies.
        steve.give(PvPCommand.PERMISSION_BYPASS_COOLDOWN);
        run(steve, "pvp off");
        assertLast(steve.messages, "turns off in 1 seconds");
        run(steve, "pvp on");
        // Only with the warmup bypass too does off take effect at once.
        steve.give(PvPCommand.PERMISSION_BYPASS_WARMUP);
        run(steve, "pvp off");
        assertLast(steve.messages, "Your PvP is now OFF.");

        // Time passes here by sleeping, not ticking, so the combat time is measured in real time;
        // after one second Alex is not refused for combat and gets the warmup.
        Thread.sleep(1000);
        run(alex, "pvp off");
        assertLast(alex.messages, "turns off in 1 seconds");
    }

    @Test
    void configClampsAndDefaults() {
        YamlConfiguration yaml = new YamlConfiguration();
        PvPConfig defaults = new PvPConfig(yaml);
        // An empty YAML gives the defaults: version 0, warmup 5, cooldown 15, combat 10, newcomer
        // play time 30 and notice cooldown 3.
        assertEquals(List.of(0, 5, 15, 10, 30, 3), List.of(defaults.configVersion(), defaults.disableWarmupSeconds(),
                defaults.disableCooldownSeconds(), defaults.combatSeconds(), defaults.newPlayerPlaytimeMinutes(),
                defaults.blockedCooldownSeconds()));
        assertTrue(defaults.defaultPvp() && defaults.protectPlayerFire() && !defaults.protectEnvironmentalFire());
        assertFalse(defaults.isForcedPvpWorld("world"));

        for (String key : List.of("disable.warmup-seconds", "disable.cooldown-seconds", "disable.combat-seconds",
                "new-player-protection.playtime-minutes", "display.blocked-cooldown-seconds")) {
            // Each value set to -5 is raised to 0, except newcomer play time, whose floor is 1.
            yaml.set(key, -5);
        }
        yaml.set("worlds.forced-pvp", List.of("Arena"));
        PvPConfig clamped = new PvPConfig(yaml);
        assertEquals(List.of(0, 0, 0, 1, 0), List.of(clamped.disableWarmupSeconds(), clamped.disableCooldownSeconds(),
                clamped.combatSeconds(), clamped.newPlayerPlaytimeMinutes(), clamped.blockedCooldownSeconds()));
        // Forced-PvP world names match ignoring case.
        assertTrue(clamped.isForcedPvpWorld("ARENA"));
    }

    @Test
    void languageCodeIsCleanedAndABadOneFallsBackQuietly() throws Exception {
        // The code is trimmed and lowered, so " DE " becomes de.
        start("language", " DE ");
        assertTrue(logged("enabled (language: de,"));
        // A code with path characters is not loaded: the reload answers in English and logs no
        // not-found warning.
        Files.writeString(dataFile("config.yml").toPath(), "config-version: 2\nlanguage: ../lang/de\n");
        console("pvp reload");
        assertLast(server.getConsole().messages, "Config and language reloaded.");
        assertFalse(logged("not found"));
    }

    @Test
    void blockedNoticeCooldownIsPerPlayerAndEndsOnQuit() throws Exception {
        // Notices go to chat, and each attacker gets at most one per second.
        start("display.blocked-cooldown-seconds", 1, "display.blocked-in-actionbar", false);
        StandInPlayer steve = join("Steve");
        StandInPlayer alex = join("Alex");
        StandInPlayer bob = join("Bob");
        console("pvp Steve off");
        // Alex hits twice and Bob once: Alex's second notice falls within his cooldown and is
        // dropped, while Bob still gets his, so the cooldown is per attacker.
        for (StandInPlayer attacker : List.of(alex, alex, bob)) {
            hit(attacker, steve);
        }
        assertEquals(List.of("[PvP] Steve has PvP off."), alex.messages);
        assertEquals(1, bob.messages.size());
        // After one real second Alex is told again.
        Thread.sleep(1000);
        hit(alex, steve);
        assertEquals(2, alex.messages.size());
        // Rejoining clears Alex's cooldown, so his immediate hit brings a third notice.
        server.quit("Alex");
        alex = join("Alex");
        hit(alex, steve);
        assertEquals(3, alex.messages.size());
    }

    @Test
    void explicitChoiceEndsNewcomerProtection() throws Exception {
        start("new-player-protection.enabled", true, "new-player-protection.playtime-minutes", 1);
        StandInPlayer newbie = join("Newbie");
        StandInPlayer veteran = server.join("Veteran", false, "world", 60);
        // Choosing on himself ends Newbie's protection at once, so Veteran's hit lands.
        run(newbie, "pvp on");
        assertLast(newbie.messages, "Your PvP is now ON.");
        assertFalse(hit(veteran, newbie));
        // At the one-minute mark no protection-ended notice follows, and rejoining adds no
        // protection message either.
        ticks(1200);
        assertLast(newbie.messages, "Your PvP is now ON.");
        int told = newbie.messages.size();
        server.quit("Newbie");
        join("Newbie");
        assertEquals(told, newbie.messages.size());
    }

    @Test
    void eachProtectionSwitchLetsItsSourceThrough() throws Exception {
        // All six protection switches are off, so each source below gets through to Steve, whose
        // PvP is off.
        start("protection.projectiles", false, "protection.explosions", false, "protection.pets", false,
                "protection.potions", false, "protection.fishing-rod", false, "protection.player-fire", false);
        StandInPlayer steve = join("Steve");
        StandInPlayer alex = join("Alex");
        console("pvp Steve off");
        for (var damager : List.of(new Things.Arrow(alex), new Things.Tnt(alex), new Things.Pet(alex),
                new Things.Cloud(alex, List.of(), PotionType.POISON))) {
            assertFalse(hit(damager, steve));
        }
        PotionSplashEvent splash = new PotionSplashEvent(new Things.SplashPotion(alex, List.of(), PotionType.POISON),
                new HashMap<>(Map.of(steve, 1.0)));
        server.callEvent(splash);
        assertEquals(1.0, splash.getIntensity(steve));
        assertFalse(cancelled(new PlayerFishEvent(alex, steve, PlayerFishEvent.State.CAUGHT_ENTITY)));
        assertFalse(cancelled(new EntityCombustByEntityEvent(alex, steve, 5)));
        // Lava gets through too, because environmental fire protection is off by default.
        assertFalse(cancelled(new EntityDamageEvent(steve, DamageCause.LAVA, 4)));
    }
}
