// Stand-in for the Bukkit API (no registry serves Paper): what a plugin.yml says.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.ArrayList;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public class PluginDescriptionFile {
    private final String name, version, main;
    private final List<String> commands;

    public PluginDescriptionFile(String name, String version, String main, List<String> commands) {
        this.name = name;
        this.version = version;
        this.main = main;
        this.commands = commands;
    }

    /** Reads name, version, main and the command names from a plugin.yml stream. */
    public static PluginDescriptionFile read(InputStream in) {
        Map<String, Object> yml = new Yaml().load(in);
        Object cmds = yml.get("commands");
        List<String> commands = cmds instanceof Map<?, ?> m ? new ArrayList<>(((Map<String, ?>) m).keySet()) : Collections.emptyList();
        return new PluginDescriptionFile(String.valueOf(yml.get("name")), String.valueOf(yml.get("version")),
                String.valueOf(yml.get("main")), commands);
    }

    public String getName() { return name; }
    public String getVersion() { return version; }
    public String getMain() { return main; }
    public List<String> getCommands() { return commands; }
}
