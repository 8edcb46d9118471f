// Stand-in for the Bukkit API (no registry serves Paper): a plug-in as the server sees it.
package org.bukkit.plugin;

import java.io.File;
import java.util.logging.Logger;

import org.bukkit.Server;

public interface Plugin {
    String getName();
    Logger getLogger();
    Server getServer();
    File getDataFolder();
    PluginDescriptionFile getDescription();
    boolean isEnabled();
}
