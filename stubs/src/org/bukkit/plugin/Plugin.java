// Stand-in for the Paper API: only the members in use.
package org.bukkit.plugin;

import java.io.File;
import java.util.logging.Logger;

import io.papermc.paper.plugin.configuration.PluginMeta;
import org.bukkit.Server;

public interface Plugin {
    File getDataFolder();

    PluginMeta getPluginMeta();

    Server getServer();

    Logger getLogger();

    boolean isEnabled();

    void onEnable();

    void onDisable();
}
