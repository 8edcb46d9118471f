// Stand-in host (no Paper server can be had here): makes the server and world "world", loads the plug-in
// from plugin.yml, enables it, fires WorldLoadEvent, ticks 20 times a second and runs console lines.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockRedstoneEvent;
import org.bukkit.event.world.WorldLoadEvent;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Console lines go to the command map ("opt status"), except the host's own:
 * "stop"; "join NAME" (no permissions); "as NAME LINE"; "move NAME X Y Z"; "redstone X Y Z";
 * "load MS" (a task that sleeps MS milliseconds every tick, 0 to end it).
 */
public class ConsoleHost {
    public static void main(String[] args) throws Exception {
        Server server = new Server(new File("run"));
        World world = server.createWorld("world", World.Environment.NORMAL);
        JavaPlugin plugin = server.loadPlugin();
        server.enablePlugin(plugin);
        server.getPluginManager().callEvent(new WorldLoadEvent(world));

        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (Exception ignored) {
            }
            lines.add("stop");
        }, "Console reader");
        reader.setDaemon(true);
        reader.start();

        int[] loadMs = {0};
        server.getScheduler().runTaskTimer(plugin, () -> {
            try {
                Thread.sleep(loadMs[0]);
            } catch (InterruptedException ignored) {
            }
        }, 1, 1);

        while (true) {
            long start = System.currentTimeMillis();
            for (String line; (line = lines.poll()) != null; ) {
                String[] w = line.trim().split("\\s+");
                if (w[0].isEmpty()) continue;
                try {
                    switch (w[0]) {
                        // A real server's stop also saves worlds and disables every plug-in before
                        // shutting down. This host only disables its one plug-in and leaves the
                        // tick loop.
                        case "stop" -> {
                            server.disablePlugin(plugin);
                            return;
                        }
                        case "join" -> server.join(w[1]);
                        case "as" -> {
                            Player p = find(server, w[1]);
                            server.dispatchCommand(p, line.trim().split("\\s+", 3)[2]);
                            p.getMessages().forEach(m -> System.out.println("[to " + p.getName() + "] " + m));
                            p.getMessages().clear();
                        }
                        case "move" -> find(server, w[1]).move(new Location(world, Double.parseDouble(w[2]),
                                Double.parseDouble(w[3]), Double.parseDouble(w[4])));
                        case "redstone" -> {
                            Block b = world.getBlockAt(Integer.parseInt(w[1]), Integer.parseInt(w[2]), Integer.parseInt(w[3]));
                            b.setType(Material.REDSTONE_WIRE);
                            server.getPluginManager().callEvent(new BlockRedstoneEvent(b));
                        }
                        case "load" -> loadMs[0] = Integer.parseInt(w[1]);
                        default -> server.dispatchCommand(server.getConsoleSender(), line);
                    }
                } catch (RuntimeException e) {
                    System.out.println("Bad line '" + line + "': " + e);
                }
            }
            server.tick();
            Thread.sleep(Math.max(0, 50 - (System.currentTimeMillis() - start)));
        }
    }

    private static Player find(Server server, String name) {
        for (Player p : server.getOnlinePlayers()) {
            if (p.getName().equals(name)) return p;
        }
        throw new IllegalArgumentException("No player " + name);
    }
}
