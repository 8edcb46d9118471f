package org.taltanor.optiX;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.world.WorldLoadEvent;

/**
 * Starts the plug-in the way the server does: the owner's config.yml is written first, then the
 * stand-in server loads the plug-in from plugin.yml, enables it and loads the world "world".
 */
public class TestServer implements AutoCloseable {
    public final Path root;
    public final Server server;
    public final World world;
    public final OptiX plugin;
    private int loadMs = 0;

    private TestServer(String configYaml) throws Exception {
        root = Files.createTempDirectory("optix-test");
        if (configYaml != null) {
            Path config = root.resolve("plugins/OptiX/config.yml");
            Files.createDirectories(config.getParent());
            Files.writeString(config, configYaml);
        }
        server = new Server(root.toFile());
        world = server.createWorld("world", World.Environment.NORMAL);
        plugin = (OptiX) server.loadPlugin();
        server.enablePlugin(plugin);
        server.getPluginManager().callEvent(new WorldLoadEvent(world));
    }

    /** The plug-in started with these config.yml lines (null: no file, the bundled one is used). */
    public static TestServer start(String... configLines) throws Exception {
        return new TestServer(configLines.length == 0 ? null : String.join("\n", configLines) + "\n");
    }

    /** Load made the way a server gets it: a task that sleeps this long every tick. */
    public void load(int ms) {
        if (loadMs == 0 && ms > 0) {
            server.getScheduler().runTaskTimer(plugin, () -> {
                try {
                    Thread.sleep(loadMs);
                } catch (InterruptedException ignored) {
                }
            }, 1, 1);
        }
        loadMs = ms;
    }

    public void tick(int n) {
        server.tick(n);
    }

    /** The messages the sender got for this command line. */
    public List<String> run(CommandSender sender, String line) {
        List<String> got = sender instanceof Player p ? p.getMessages() : server.getConsoleSender().getMessages();
        int before = got.size();
        server.dispatchCommand(sender, line);
        return List.copyOf(got.subList(before, got.size()));
    }

    public List<String> console(String line) {
        return run(server.getConsoleSender(), line);
    }

    public boolean logged(String fragment) {
        return server.getLog().stream().anyMatch(l -> l.contains(fragment));
    }

    @Override
    public void close() throws IOException {
        if (plugin.isEnabled()) server.disablePlugin(plugin);
        try (Stream<Path> files = Files.walk(root)) {
            files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        }
    }
}
