// Stand-in for the Paper API: only the members in use.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.YAMLException;

public class YamlConfiguration extends FileConfiguration {
    @Override
    public String saveToString() {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        return new Yaml(options).dump(toMap());
    }

    public static YamlConfiguration loadConfiguration(File file) {
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            return loadConfiguration(reader);
        } catch (IOException exception) {
            // A missing file also prints this error in this stub, whereas Bukkit stays silent when
            // the file is not found.
            System.err.println("[SEVERE] Cannot load " + file + ": " + exception);
            return new YamlConfiguration();
        }
    }

    /** A broken document gives an empty configuration and an error line, as on a real server. */
    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            if (new Yaml().load(reader) instanceof Map<?, ?> data) config.putAll(data);
        } catch (YAMLException exception) {
            System.err.println("[SEVERE] Cannot load configuration: " + exception.getMessage());
        }
        return config;
    }
}
