package de.bellavex.pvptoggle;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Resolves every user-facing message from the language file of the configured language, with the
 * bundled English defaults as fallback so a partial translation never shows raw paths. Messages are
 * MiniMessage; {@link #get} prepends the prefix.
 */
public final class PvPMessages {

    /** The built-in default language; also the fallback for text missing in any language file. */
    public static final String FALLBACK_LANGUAGE = "en";

    /** The language files shipped inside the jar. */
    public static final String[] BUNDLED_LANGUAGES = {FALLBACK_LANGUAGE, "de"};

    private static final MiniMessage MINI_MESSAGE = MiniMessage.miniMessage();

    private final String languageCode;
    private final FileConfiguration active;
    private final FileConfiguration fallback;
    private final String prefix;

    private PvPMessages(String languageCode, FileConfiguration active, FileConfiguration fallback) {
        this.languageCode = languageCode;
        this.active = active;
        this.fallback = fallback;
        // Prefix order: the active file, then the bundled English file, then an empty prefix.
        this.prefix = active.getString("prefix", fallback.getString("prefix", ""));
    }

    /** Loads {@code lang/<language>.yml} from the data folder, falling back to the bundled English file. */
    public static PvPMessages load(PvPTogglePlugin plugin, String language) {
        // The fallback always comes from the jar, never from the data folder.
        FileConfiguration fallback = readBundled(plugin, FALLBACK_LANGUAGE);
        String code = sanitize(language);
        File file = new File(plugin.getDataFolder(), "lang" + File.separator + code + ".yml");
        if (!file.isFile()) {
            plugin.getLogger().warning("Language file lang/" + code + ".yml not found - using " + FALLBACK_LANGUAGE + " instead.");
            // Without the file, the English texts serve as both active and fallback, and
            // languageCode reports the fallback code.
            return new PvPMessages(FALLBACK_LANGUAGE, fallback, fallback);
        }
        return new PvPMessages(code, YamlConfiguration.loadConfiguration(file), fallback);
    }

    public String languageCode() {
        return languageCode;
    }

    /** A message with the prefix, for user-facing chat. */
    public Component get(String key, TagResolver... tags) {
        // The prefix is joined before parsing, so an unclosed tag in the prefix also styles the
        // message.
        return MINI_MESSAGE.deserialize(prefix + raw(key), tags);
    }

    /** A message without the prefix, e.g. for action bars. */
    public Component plain(String key, TagResolver... tags) {
        return MINI_MESSAGE.deserialize(raw(key), tags);
    }

    // --- shared tags -------------------------------------------------------------------------

    /** The colored ON/OFF word, parsed as a component so translations may recolor the state. */
    public TagResolver stateTag(boolean enabled) {
        // The state word is parsed as MiniMessage, unlike the player, seconds and minutes values.
        return Placeholder.component("state",
                MINI_MESSAGE.deserialize(raw(enabled ? "state-on" : "state-off")));
    }

    public static TagResolver playerTag(String player) {
        // Unparsed, so a name containing "<" is shown as text and never read as a tag.
        return Placeholder.unparsed("player", player);
    }

    public static TagResolver secondsTag(long seconds) {
        return Placeholder.unparsed("seconds", Long.toString(seconds));
    }

    public static TagResolver minutesTag(long minutes) {
        return Placeholder.unparsed("minutes", Long.toString(minutes));
    }

    // --- internals ---------------------------------------------------------------------------

    /** Selected language first, English default second - never a raw path. */
    private String raw(String key) {
        String value = active.getString(key);
        if (value == null) value = fallback.getString(key);
        // When a key is missing in both files, the message shows as visible red text naming the
        // key.
        return value != null ? value : "<red>Missing message: " + key;
    }

    /** Allows only plain identifiers, because the code becomes a file name. */
    private static String sanitize(String language) {
        if (language == null) return FALLBACK_LANGUAGE;
        String code = language.trim().toLowerCase(Locale.ROOT);
        // Dots and slashes are rejected, so no path can leave the lang folder. Example: " DE "
        // becomes "de", while "../x" becomes the fallback.
        return code.matches("[a-z0-9_-]{1,16}") ? code : FALLBACK_LANGUAGE;
    }

    private static FileConfiguration readBundled(PvPTogglePlugin plugin, String code) {
        InputStream stream = plugin.getResource("lang/" + code + ".yml");
        if (stream == null) {
            plugin.getLogger().severe("Bundled lang/" + code + ".yml is missing from the jar.");
            // An empty config makes every key missing from the active file show the "Missing
            // message" text.
            return new YamlConfiguration();
        }
        try (Reader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
            return YamlConfiguration.loadConfiguration(reader);
        } catch (IOException exception) {
            plugin.getLogger().severe("Could not read bundled lang/" + code + ".yml: " + exception.getMessage());
            return new YamlConfiguration();
        }
    }
}
