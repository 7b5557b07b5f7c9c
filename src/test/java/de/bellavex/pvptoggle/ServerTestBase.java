package de.bellavex.pvptoggle;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;
import standin.StandInServer;
import standin.StandInPlayer;

/** Runs the plug-in as a server does: loaded from plugin.yml by the stand-in server in a fresh folder. */
abstract class ServerTestBase {

    @TempDir
    File dir;
    StandInServer server;

    File dataFile(String name) {
        return new File(dir, "plugins/PvPToggle/" + name);
    }

    /** Starts the server; {@code settings} are config.yml path and value pairs set over the bundled file. */
    void start(Object... settings) throws Exception {
        if (settings.length > 0) {
            YamlConfiguration config = YamlConfiguration.loadConfiguration(new InputStreamReader(
                    getClass().getResourceAsStream("/config.yml"), StandardCharsets.UTF_8));
            for (int i = 0; i < settings.length; i += 2) {
                config.set((String) settings[i], settings[i + 1]);
            }
            dataFile("").mkdirs();
            config.save(dataFile("config.yml"));
        }
        server = new StandInServer(dir);
        server.load(null);
    }

    void restart() throws Exception {
        server.stop();
        start();
    }

    @AfterEach
    void stop() throws Exception {
        if (server != null) server.stop();
    }

    StandInPlayer join(String name) {
        return server.join(name, false, "world", 0);
    }

    void run(StandInPlayer player, String command) {
        server.dispatchCommand(player, command);
    }

    void console(String command) {
        server.dispatchCommand(server.getConsole(), command);
    }

    void ticks(int count) {
        for (int i = 0; i < count; i++) server.tick();
    }

    /** Calls the event through the server and tells whether a listener cancelled it. */
    boolean cancelled(Event event) {
        server.callEvent(event);
        return ((Cancellable) event).isCancelled();
    }

    boolean logged(String text) {
        return server.output.stream().anyMatch(line -> line.contains(text));
    }

    /** A hit by a player or by something of theirs; tells whether it was cancelled. */
    boolean hit(Entity damager, Player victim) {
        return cancelled(new EntityDamageByEntityEvent(damager, victim, DamageCause.ENTITY_ATTACK, 1));
    }

    static String last(List<String> inbox) {
        return inbox.isEmpty() ? "" : inbox.get(inbox.size() - 1);
    }

    static void assertLast(List<String> inbox, String text) {
        assertTrue(last(inbox).contains(text), () -> "expected '" + text + "' last in " + inbox);
    }

    static void awaitTrue(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) Thread.sleep(20);
        assertTrue(condition.getAsBoolean());
    }
}
