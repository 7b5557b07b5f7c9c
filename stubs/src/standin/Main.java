// Stand-in for starting a Paper server: java -jar server.jar <plug-in jar>, then one line a step on standard input.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.bukkit.command.CommandSender;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;

public final class Main {
    private Main() {
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(new File("."));
        // A Paper server finds plug-ins in its plugins folder, but this one takes the jar as its
        // first argument.
        server.load(args.length > 0 ? new File(args[0]) : null);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null && !line.strip().equals("stop"); line = in.readLine()) {
            try {
                step(server, line);
            } catch (RuntimeException exception) {
                System.out.println("error: " + exception.getMessage());
            }
        }
        server.stop();
    }

    private static void step(StandInServer server, String line) throws InterruptedException {
        String[] words = line.split(" ", 3);
        switch (words[0]) {
            case "" -> { }
            case "join" -> join(server, line.split(" +"));
            case "quit" -> server.quit(words[1]);
            case "as" -> server.dispatchCommand(server.player(words[1]), words[2]);
            case "hit" -> {
                EntityDamageByEntityEvent event = new EntityDamageByEntityEvent(server.player(words[1]),
                        server.player(words[2]), DamageCause.ENTITY_ATTACK, 1.0);
                server.callEvent(event);
                System.out.println("hit " + (event.isCancelled() ? "cancelled" : "allowed"));
            }
            case "tab" -> {
                CommandSender sender = words[1].equals("console") ? server.getConsole() : server.player(words[1]);
                System.out.println("completions: " + server.tabComplete(sender, words[2]));
            }
            // Unlike a Paper server, which ticks twenty times a second on its own, game time here
            // moves only during wait.
            case "wait" -> {
                // Game time keeps step with the clock: tick n runs n * 50 ms after the start.
                long start = System.currentTimeMillis();
                long ticks = Math.round(Double.parseDouble(words[1]) * 20);
                for (long tick = 1; tick <= ticks; tick++) {
                    server.tick();
                    Thread.sleep(Math.max(0, start + tick * 50 - System.currentTimeMillis()));
                }
            }
            default -> server.dispatchCommand(server.getConsole(), line);
        }
    }

    /** {@code join NAME [op] [world=WORLD] [played=MINUTES]} */
    private static void join(StandInServer server, String[] words) {
        boolean op = false;
        String world = "world";
        int played = 0;
        for (int i = 2; i < words.length; i++) {
            if (words[i].equals("op")) op = true;
            else if (words[i].startsWith("world=")) world = words[i].substring(6);
            else if (words[i].startsWith("played=")) played = Integer.parseInt(words[i].substring(7));
        }
        server.join(words[1], op, world, played);
    }
}
