// Stand-in for the PlaceholderAPI plug-in (not served by any registry): the plug-in named "PlaceholderAPI" a host can install.
package me.clip.placeholderapi;

import java.io.File;
import java.util.List;

import org.bukkit.Server;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

public class PlaceholderAPIPlugin extends JavaPlugin {
    /** Host hook: makes the plug-in known to the server's plug-in manager and enables it. */
    public static PlaceholderAPIPlugin install(Server server, File pluginsFolder) {
        PlaceholderAPIPlugin plugin = new PlaceholderAPIPlugin();
        PluginDescriptionFile description = new PluginDescriptionFile("PlaceholderAPI", "2.11", PlaceholderAPIPlugin.class.getName(), List.of());
        plugin.init(server, description, new File(pluginsFolder, "PlaceholderAPI"));
        server.getPluginManager().addPlugin(plugin);
        server.enablePlugin(plugin);
        return plugin;
    }
}
