// Stand-in for a Paper server: loads a plug-in from its plugin.yml, dispatches commands and events, ticks, holds players.
package standin;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import io.papermc.paper.plugin.configuration.PluginMeta;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public final class StandInServer implements Server, PluginManager {
    private final File root;
    private final StandInScheduler scheduler = new StandInScheduler();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Map<String, String> permissionDefaults = new HashMap<>();
    private final Map<String, StandInPlayer> players = new LinkedHashMap<>();
    private final List<Registered> handlers = new ArrayList<>();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final Console console = new Console(this);
    /** Every line logged or told to someone, for tests to read. */
    public final List<String> output = Collections.synchronizedList(new ArrayList<>());

    private record Registered(Plugin plugin, Listener listener, Method method, EventHandler annotation) {
    }

    private record Meta(String getName, String getVersion) implements PluginMeta {
    }

    /** The server runs in {@code root}; plug-ins keep their data in {@code root/plugins/<name>/}. */
    public StandInServer(File root) {
        this.root = root;
        Bukkit.setServer(this);
    }

    /** Loads and enables the plug-in in {@code jar}, or the one on the class path when it is null. */
    public JavaPlugin load(File jar) throws Exception {
        ClassLoader loader = jar == null ? getClass().getClassLoader()
                : new URLClassLoader(new URL[] {jar.toURI().toURL()}, getClass().getClassLoader());
        Map<String, Object> yml;
        try (InputStream in = loader.getResource("plugin.yml").openStream()) {
            yml = new Yaml().load(in);
        }
        String name = String.valueOf(yml.get("name"));
        JavaPlugin plugin = (JavaPlugin) Class.forName((String) yml.get("main"), true, loader)
                .getDeclaredConstructor().newInstance();
        plugin.init(this, new Meta(name, String.valueOf(yml.get("version"))),
                new File(root, "plugins" + File.separator + name), loader, logger(name));
        ((Map<?, ?>) yml.getOrDefault("commands", Map.of())).keySet().forEach(command ->
                commands.put(command.toString().toLowerCase(Locale.ROOT), new PluginCommand(command.toString(), plugin)));
        ((Map<?, ?>) yml.getOrDefault("permissions", Map.of())).forEach((permission, spec) ->
                permissionDefaults.put(permission.toString(),
                        spec instanceof Map<?, ?> map && map.get("default") != null ? map.get("default").toString() : "op"));
        plugins.add(plugin);
        plugin.setEnabled(true);
        return plugin;
    }

    private Logger logger(String name) {
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                print("[" + record.getLevel() + "] [" + name + "] " + record.getMessage()
                        + (record.getThrown() == null ? "" : " " + record.getThrown()));
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        return logger;
    }

    void print(String line) {
        System.out.println(line);
        output.add(line);
    }

    /** Prints a message with its receiver and gives back its plain text. */
    String tell(String receiver, Component message) {
        String text = PlainTextComponentSerializer.plainText().serialize(message);
        print("[to " + receiver + "] " + text);
        return text;
    }

    /** Whether a player without that permission set on them has it, by plugin.yml's default. */
    boolean permissionDefault(String permission, boolean op) {
        return switch (permissionDefaults.getOrDefault(permission, "op").toLowerCase(Locale.ROOT)) {
            case "true" -> true;
            case "false" -> false;
            // Only the spelling "not op" negates here, while Paper's reading of plugin.yml also
            // accepts forms such as "!op" and "notop"; in this stub those forms fall to the op
            // case.
            case "not op" -> !op;
            default -> op;
        };
    }

    /** Disables every plug-in, then waits for async tasks. */
    public void stop() throws InterruptedException {
        plugins.forEach(this::disablePlugin);
        scheduler.shutdown();
    }

    /** One tick: online players' play time grows, then due tasks run. */
    public void tick() {
        players.values().stream().filter(StandInPlayer::isOnline).forEach(StandInPlayer::addTick);
        scheduler.tick();
    }

    public StandInPlayer join(String name, boolean op, String world, int minutesPlayed) {
        StandInPlayer player = players.computeIfAbsent(name.toLowerCase(Locale.ROOT), key -> new StandInPlayer(this, name));
        player.connect(op, world, minutesPlayed);
        callEvent(new PlayerJoinEvent(player));
        return player;
    }

    public void quit(String name) {
        StandInPlayer player = player(name);
        callEvent(new PlayerQuitEvent(player));
        player.disconnect();
    }

    /** The online player of that name; any other name is an error. */
    public StandInPlayer player(String name) {
        StandInPlayer player = (StandInPlayer) getPlayerExact(name);
        if (player == null) throw new IllegalArgumentException(name + " is not online");
        return player;
    }

    public Console getConsole() {
        return console;
    }

    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = commandLine.split(" ");
        PluginCommand command = commands.get(words[0].toLowerCase(Locale.ROOT));
        if (command == null || !command.getPlugin().isEnabled()) {
            sender.sendMessage(Component.text("Unknown command: " + words[0]));
            return false;
        }
        return command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    /** Completions for a partial line; a line ending in a space completes an empty last word. */
    public List<String> tabComplete(CommandSender sender, String commandLine) {
        String[] words = commandLine.split(" ", -1);
        PluginCommand command = commands.get(words[0].toLowerCase(Locale.ROOT));
        return command == null || words.length < 2 ? List.of()
                : command.tabComplete(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public StandInScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public PluginCommand getPluginCommand(String name) {
        // Commands are registered only under their bare names here, so a "plugin:command" name
        // finds nothing, whereas Paper also registers each command under that prefixed form.
        return commands.get(name.toLowerCase(Locale.ROOT));
    }

    @Override
    public Player getPlayer(UUID id) {
        return getOnlinePlayers().stream().filter(player -> player.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    @Override
    public Player getPlayerExact(String name) {
        StandInPlayer player = players.get(name.toLowerCase(Locale.ROOT));
        return player != null && player.isOnline() ? player : null;
    }

    @Override
    public OfflinePlayer getOfflinePlayerIfCached(String name) {
        return players.get(name.toLowerCase(Locale.ROOT));
    }

    @Override
    public Collection<StandInPlayer> getOnlinePlayers() {
        return players.values().stream().filter(StandInPlayer::isOnline).toList();
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods are scanned here, so a non-public @EventHandler is never called,
        // whereas Bukkit also takes the class's declared methods and makes them accessible.
        for (Method method : listener.getClass().getMethods()) {
            EventHandler annotation = method.getAnnotation(EventHandler.class);
            if (annotation != null && method.getParameterCount() == 1) {
                handlers.add(new Registered(plugin, listener, method, annotation));
            }
        }
        handlers.sort(Comparator.comparing(handler -> handler.annotation().priority()));
    }

    /** Runs every handler whose parameter type fits the event, by priority. */
    @Override
    public void callEvent(Event event) {
        for (Registered handler : List.copyOf(handlers)) {
            if (!handler.method().getParameterTypes()[0].isInstance(event)) continue;
            if (handler.annotation().ignoreCancelled() && event instanceof Cancellable cancellable && cancellable.isCancelled()) continue;
            try {
                handler.method().invoke(handler.listener(), event);
            } catch (InvocationTargetException exception) {
                // An exception from a handler stops the event here and reaches the caller, so
                // later handlers are skipped, whereas Paper logs it and goes on to the next
                // handler.
                throw new IllegalStateException("Could not pass " + event.getClass().getSimpleName(), exception.getCause());
            } catch (IllegalAccessException exception) {
                throw new IllegalStateException(exception);
            }
        }
    }

    @Override
    public void disablePlugin(Plugin plugin) {
        ((JavaPlugin) plugin).setEnabled(false);
        handlers.removeIf(handler -> handler.plugin() == plugin);
        scheduler.cancelTasks(plugin);
    }
}
