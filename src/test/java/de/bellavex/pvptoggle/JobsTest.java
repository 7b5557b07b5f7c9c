/*
 * Exercises each player-facing feature of the PvP toggle through the test server from
 * ServerTestBase. Every test starts the server with chosen config.yml overrides, joins players,
 * dispatches commands as a player or the console, fires Bukkit events and advances ticks. It then
 * checks the last message a sender received, the server log, a data file or whether an event was
 * cancelled. Steps inside one test depend on each other, because PvP choices, running countdowns
 * and combat state carry over from one command to the next.
 */
package de.bellavex.pvptoggle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.entity.AreaEffectCloudApplyEvent;
import org.bukkit.event.entity.EntityCombustByEntityEvent;
import org.bukkit.event.entity.EntityDamageByBlockEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.entity.PotionSplashEvent;
import org.bukkit.event.player.PlayerFishEvent;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.potion.PotionType;
import org.junit.jupiter.api.Test;
import standin.StandInPlayer;
import standin.Things;

/** One test for each job in the list of what the plug-in offers. */
class JobsTest extends ServerTestBase {

    @Test
    void startWritesFilesAndStopCancelsCountdownsAndSaves() throws Exception {
        start();
        // With no overrides, the first start must itself write the bundled config and both
        // language files into the plug-in's data folder.
        assertTrue(dataFile("config.yml").isFile() && dataFile("lang/en.yml").isFile() && dataFile("lang/de.yml").isFile());
        assertTrue(logged("by examplecoder - enabled (language: en, default PvP: on)"));
        // The bundled config carries the expected version, so no version warning may appear in the
        // log.
        assertFalse(logged("config.yml is version"));
        StandInPlayer steve = join("Steve");
        run(steve, "pvp off");
        // Steve's off request is still in its countdown when the server stops, so the countdown is
        // dropped rather than finished and the saved players.yml holds an empty map.
        server.stop();
        assertEquals("players: {}", Files.readString(dataFile("players.yml").toPath()).trim());

        // Only config-version is overridden here, to 1, so the start must log the mismatch against
        // the expected version 2.
        start("config-version", 1);
        assertTrue(logged("config.yml is version 1, expected 2"));
    }

    @Test
    void ownPvpWithWarmup() throws Exception {
        start("disable.warmup-seconds", 1);
        // The own-PvP form needs a player sender, so the console is refused.
        console("pvp on");
        assertLast(server.getConsole().messages, "Only a player can do that.");
        StandInPlayer steve = join("Steve");
        // aus, ein, an and info are accepted in place of off, on, on and status, as the following
        // steps show.
        run(steve, "pvp aus");
        assertLast(steve.messages, "turns off in 1 seconds");
        // Asking for on while an off countdown runs stops the countdown instead of reporting a
        // change.
        run(steve, "pvp ein");
        assertLast(steve.messages, "Countdown stopped");
        run(steve, "pvp off");
        // One warmup second is 20 ticks: after 19 the status still reads ON, and the 20th tick
        // completes the change.
        ticks(19);
        run(steve, "pvp info");
        assertLast(steve.messages, "Your PvP is ON");
        ticks(1);
        assertLast(steve.messages, "Your PvP is now OFF");
        run(steve, "pvp an");
        assertLast(steve.messages, "Your PvP is now ON");
    }

    @Test
    void anotherPlayersPvp() throws Exception {
        start();
        // Steve joins with true as the second argument and may then change other players, which
        // Alex, joined with false as in ServerTestBase.join, is refused.
        StandInPlayer steve = server.join("Steve", true, "world", 0);
        StandInPlayer alex = join("Alex");
        // The target may carry an @, may come before or after the action, and is matched ignoring
        // case (@alex, ALEX).
        run(steve, "pvp @alex off");
        assertLast(steve.messages, "PvP of Alex is now OFF");
        assertLast(alex.messages, "turned OFF by staff");
        assertTrue(logged("Steve set PvP for Alex to off."));
        // Asking for the state a player already has gives an already-set reply, not a second
        // change.
        run(steve, "pvp off Alex");
        assertLast(steve.messages, "PvP of Alex is already OFF");
        run(alex, "pvp Steve off");
        assertLast(alex.messages, "You do not have permission");
        server.quit("Alex");
        // Alex is offline now, so the console's change must find him among players who have played
        // before.
        console("pvp on ALEX");
        assertLast(server.getConsole().messages, "PvP of Alex is now ON");
        // A name with no record gives a not-played reply instead of a change.
        console("pvp Nobody status");
        assertLast(server.getConsole().messages, "No player named Nobody has played here.");
    }

    @Test
    void helpFitsPermissions() throws Exception {
        start();
        StandInPlayer alex = join("Alex");
        // hilfe asks for help; without staff rights Alex gets six lines: the header, the three
        // own-PvP forms, a blank line and the credit.
        run(alex, "pvp hilfe");
        assertEquals(List.of("[PvP] PvP commands:", "/pvp on - turn your PvP on", "/pvp off - turn your PvP off",
                "/pvp status - show your PvP", "", "PvPToggle by examplecoder"), alex.messages);
        // Input that parses to no request makes the console print the full usage, 11 lines, which
        // include the staff forms and reload.
        console("pvp what is this");
        List<String> usage = server.getConsole().messages;
        assertEquals(11, usage.size());
        assertTrue(usage.contains("/pvp <player> off - turn a player's PvP off") && usage.contains("/pvp reload - reload config and language"));
    }

    @Test
    void reloadRereadsConfigAndLanguage() throws Exception {
        start();
        StandInPlayer alex = join("Alex");
        // The rewritten config sets only the language, so after reload the replies are German and
        // the missing config-version reads as 0, which is logged as a mismatch.
        Files.writeString(dataFile("config.yml").toPath(), "language: de\n");
        // reload needs staff rights, so only the console's reload puts the new file into effect.
        run(alex, "pvp reload");
        assertLast(alex.messages, "You do not have permission");
        console("pvp reload");
        assertLast(server.getConsole().messages, "Konfiguration und Sprache neu geladen.");
        assertTrue(logged("config.yml is version 0"));
    }

    @Test
    void tabCompletion() throws Exception {
        start();
        StandInPlayer steve = server.join("Steve", true, "world", 0);
        StandInPlayer alex = join("Alex");
        join("Herobrine");
        // Steve hides Herobrine, so Steve's player suggestions leave him out while the console
        // still gets him for the prefix @h.
        steve.hide(server.player("Herobrine"));
        // A player without staff rights is offered only the four own-PvP words.
        assertEquals(List.of("on", "off", "status", "help"), server.tabComplete(alex, "pvp "));
        assertEquals(List.of("on", "off", "status", "help", "reload", "@Steve", "@Alex"), server.tabComplete(steve, "pvp "));
        assertEquals(List.of("@Herobrine"), server.tabComplete(server.getConsole(), "pvp @h"));
        // After a player name only the three actions follow; help and reload are not offered
        // there.
        assertEquals(List.of("on", "off", "status"), server.tabComplete(steve, "pvp Alex "));
        // After an action the name is completed without the @, matched from a lowercase a.
        assertEquals(List.of("Alex"), server.tabComplete(steve, "pvp off a"));
        // Alex may not target others, so nothing follows an action for him.
        assertEquals(List.of(), server.tabComplete(alex, "pvp off "));
    }

    @Test
    void hitsFromEverySourceAreBlockedUnlessBothHavePvpOn() throws Exception {
        // The forced list names Arena while Bob joins the world arena, so world names match
        // ignoring case and Bob's off setting does not stop Alex's hit.
        start("worlds.forced-pvp", List.of("Arena"));
        StandInPlayer steve = join("Steve");
        StandInPlayer alex = join("Alex");
        console("pvp Steve off");
        // Either side having PvP off cancels the hit; the action-bar notice differs by whose PvP
        // is off.
        assertTrue(hit(alex, steve));
        assertLast(alex.messages, "[action bar] Steve has PvP off.");
        assertTrue(hit(steve, alex));
        assertLast(steve.messages, "[action bar] Your PvP is off, so you cannot attack Alex.");
        // Arrows, TNT, pets and clouds owned by Alex are traced back to him and blocked in the
        // same way.
        assertTrue(hit(new Things.Arrow(alex), steve));
        assertTrue(hit(new Things.Tnt(alex), steve));
        assertTrue(hit(new Things.Pet(alex), steve));
        assertTrue(hit(new Things.Cloud(alex, List.of(), PotionType.POISON), steve));
        // Steve's own arrow hitting Steve is not treated as PvP.
        assertFalse(hit(new Things.Arrow(steve), steve));
        StandInPlayer bob = server.join("Bob", false, "arena", 0);
        console("pvp Bob off");
        assertFalse(hit(alex, bob));

        run(alex, "pvp off");
        console("pvp Steve on");
        // Alex's off countdown is running when Steve, now on, hits him; the hit lands, stops the
        // countdown and puts Alex in combat, so his next off request is refused.
        assertFalse(hit(steve, alex));
        assertLast(alex.messages, "Combat interrupted your countdown");
        run(alex, "pvp off");
        assertLast(alex.messages, "You are in combat");
    }

    @Test
    void potionsSkipProtectedPlayers() throws Exception {
        start();
        StandInPlayer steve = join("Steve");
        StandInPlayer alex = join("Alex");
        StandInPlayer bob = join("Bob");
        console("pvp Steve off");
        List<PotionEffect> poison = List.of(new PotionEffect(PotionEffectType.POISON, 100, 0));
        // All three targets start at intensity 1.0; the harmful splash must drop Steve, whose PvP
        // is off, to 0.0 and leave Bob at 1.0.
        Map<LivingEntity, Double> reach = new HashMap<>(Map.of(steve, 1.0, alex, 1.0, bob, 1.0));
        PotionSplashEvent harmful = new PotionSplashEvent(new Things.SplashPotion(alex, List.of(), PotionType.POISON), reach);
        server.callEvent(harmful);
        assertEquals(0.0, harmful.getIntensity(steve));
        assertEquals(1.0, harmful.getIntensity(bob));
        // Only a speed effect and the swiftness type make this splash harmless, so Steve keeps his
        // full intensity.
        PotionSplashEvent harmless = new PotionSplashEvent(new Things.SplashPotion(alex,
                List.of(new PotionEffect(PotionEffectType.SPEED, 100, 0)), PotionType.SWIFTNESS),
                new HashMap<>(Map.of(steve, 1.0)));
        server.callEvent(harmless);
        assertEquals(1.0, harmless.getIntensity(steve));
        List<LivingEntity> inCloud = new ArrayList<>(List.of(steve, bob));
        // A cloud with a poison effect and no base type is harmful and removes Steve from the list
        // it applies to, leaving Bob.
        server.callEvent(new AreaEffectCloudApplyEvent(new Things.Cloud(alex, poison, null), inCloud));
        assertEquals(List.of(bob), inCloud);
        List<LivingEntity> inHarmlessCloud = new ArrayList<>(List.of(steve));
        // A cloud with no effects and the swiftness type counts as harmless and keeps Steve.
        server.callEvent(new AreaEffectCloudApplyEvent(new Things.Cloud(alex, List.of(), PotionType.SWIFTNESS), inHarmlessCloud));
        assertEquals(List.of(steve), inHarmlessCloud);
    }

    @Test
    void fireFromBlockedPlayersAndEnvironment() throws Exception {
        // Environmental fire protection is off by default, as RulesTest shows, so this test
        // switches it on.
        start("protection.environmental-fire", true);
        StandInPlayer steve = join("Steve");
        StandInPlayer alex = join("Alex");
        console("pvp Steve off");
        // Setting Steve alight counts as PvP and is cancelled.
        assertTrue(cancelled(new EntityCombustByEntityEvent(alex, steve, 5)));
        // Lava and fire damage are cancelled only for players with PvP off: Steve is spared, Alex
        // is not.
        assertTrue(cancelled(new EntityDamageEvent(steve, DamageCause.LAVA, 4)));
        assertFalse(cancelled(new EntityDamageEvent(alex, DamageCause.FIRE_TICK, 1)));
        // Contact damage from a magma block counts as environmental fire, contact with cactus does
        // not.
        assertTrue(cancelled(new EntityDamageByBlockEvent(() -> Material.MAGMA_BLOCK, steve, DamageCause.CONTACT, 1)));
        assertFalse(cancelled(new EntityDamageByBlockEvent(() -> Material.CACTUS, steve, DamageCause.CONTACT, 1)));
    }

    @Test
    void fishingRodPullIsBlocked() throws Exception {
        start();
        StandInPlayer steve = join("Steve");
        StandInPlayer alex = join("Alex");
        console("pvp Steve off");
        // Casting the line is allowed; only pulling a caught player is blocked.
        assertFalse(cancelled(new PlayerFishEvent(alex, steve, PlayerFishEvent.State.FISHING)));
        assertTrue(cancelled(new PlayerFishEvent(alex, steve, PlayerFishEvent.State.CAUGHT_ENTITY)));
        assertLast(alex.messages, "Steve has PvP off.");
    }

    @Test
    void joinAndQuit() throws Exception {
        // Newcomer protection is switched on with a limit of 1 minute of play.
        start("new-player-protection.enabled", true, "new-player-protection.playtime-minutes", 1);
        StandInPlayer newbie = join("Newbie");
        StandInPlayer veteran = server.join("Veteran", false, "world", 5);
        // Newbie joined with 0 as the last argument and is told he is protected for the configured
        // minute.
        assertLast(newbie.messages, "safe from PvP until you have played 1 minutes");
        run(veteran, "pvp off");
        server.quit("Veteran");
        // 200 ticks outlast the default 5-second warmup of Veteran's off request, so finding him
        // still ON after rejoining shows that quitting dropped the countdown.
        ticks(200);
        server.join("Veteran", false, "world", 0);
        console("pvp Veteran status");
        assertLast(server.getConsole().messages, "PvP of Veteran is ON");

        // While protected, Newbie cannot be hit even by a player whose PvP is on.
        assertTrue(hit(veteran, newbie));
        // 200 earlier ticks plus these 1000 make 1200, one minute at 20 ticks a second; after that
        // Newbie is told the protection ended and hits land again.
        ticks(1000);
        assertLast(newbie.messages, "new-player protection has ended. Your PvP is ON.");
        assertFalse(hit(veteran, newbie));
        // An off set by the console is kept across quitting and rejoining and announced on join.
        console("pvp Veteran off");
        server.quit("Veteran");
        veteran = join("Veteran");
        assertLast(veteran.messages, "Your PvP is OFF.");
    }

    @Test
    void choicesAreSavedByTheMinuteTaskAndReadBack() throws Exception {
        dataFile("").mkdirs();
        // An entry whose key is not a UUID must be skipped with a log line rather than stop the
        // start.
        Files.writeString(dataFile("players.yml").toPath(), "players:\n  not-a-uuid: true\n");
        start();
        assertTrue(logged("Skipping invalid UUID in players.yml: not-a-uuid"));
        join("Steve");
        console("pvp Steve off");
        // 1200 ticks, one minute, let the periodic save run; the write may land after the tick, so
        // the test polls up to 100 times 20 ms apart.
        ticks(1200);
        awaitTrue(() -> {
            try {
                return Files.readString(dataFile("players.yml").toPath()).contains(": false");
            } catch (java.io.IOException exception) {
                return false;
            }
        });
        // After the restart the saved off is read back and announced when Steve joins.
        restart();
        StandInPlayer steve = join("Steve");
        assertLast(steve.messages, "Your PvP is OFF.");
    }

    @Test
    void languages() throws Exception {
        // With language de the replies come from lang/de.yml.
        start("language", "de");
        StandInPlayer steve = join("Steve");
        run(steve, "pvp status");
        assertLast(steve.messages, "Dein PvP ist AN.");
        // The rewritten German file holds only status-self, so after reload other keys fall back
        // to English and the state word is English too, while status-self shows the new text with
        // <state> filled in and the [PvP] prefix added.
        Files.writeString(dataFile("lang/de.yml").toPath(), "status-self: 'Status: <state>'\n");
        console("pvp reload");
        // Steve lacks staff rights, so naming another player is refused, with the English text.
        run(steve, "pvp off Nobody");
        assertLast(steve.messages, "You do not have permission");
        run(steve, "pvp status");
        assertLast(steve.messages, "[PvP] Status: ON");

        // A language with no file logs a warning and falls back to English.
        Files.writeString(dataFile("config.yml").toPath(), "config-version: 2\nlanguage: fr\n");
        console("pvp reload");
        assertTrue(logged("Language file lang/fr.yml not found - using en instead."));
        run(steve, "pvp status");
        assertLast(steve.messages, "Your PvP is ON.");
    }
}
