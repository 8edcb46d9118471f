// Stand-in for the Bukkit API (no registry serves Paper): the in-memory server that loads one plug-in from
// plugin.yml, keeps worlds and players, dispatches commands and runs ticks, measuring how long each takes.
package org.bukkit;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import io.papermc.paper.event.entity.EntityTickEvent;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

public class Server {
    private static final int TICK_SAMPLES = 20;

    private final File root;
    private final BukkitScheduler scheduler = new BukkitScheduler(this);
    private final PluginManager pluginManager = new PluginManager();
    private final Map<String, World> worlds = new LinkedHashMap<>();
    private final List<Player> players = new CopyOnWriteArrayList<>();
    private final ConsoleCommandSender console = new ConsoleCommandSender();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final List<String> log = new CopyOnWriteArrayList<>();
    private final long[] tickNanos = new long[TICK_SAMPLES];
    private int ticksRecorded = 0;
    private volatile Thread mainThread = Thread.currentThread();
    private volatile long currentTick = 0;
    private final int viewDistance = 10;

    /** Makes the server, with its worlds and plug-in folders under root, and installs it in Bukkit. */
    public Server(File root) {
        this.root = root;
        Bukkit.setServer(this);
    }

    public BukkitScheduler getScheduler() { return scheduler; }
    public PluginManager getPluginManager() { return pluginManager; }
    public List<World> getWorlds() { return new ArrayList<>(worlds.values()); }
    public World getWorld(String name) { return worlds.get(name); }
    public Collection<? extends Player> getOnlinePlayers() { return new ArrayList<>(players); }
    public ConsoleCommandSender getConsoleSender() { return console; }
    public int getViewDistance() { return viewDistance; }
    public PluginCommand getPluginCommand(String name) { return commands.get(name); }
    public boolean isPrimaryThread() { return Thread.currentThread() == mainThread; }
    public long getCurrentTick() { return currentTick; }

    /** Host hook: every line plug-ins logged, as "LEVEL message", oldest first. */
    public List<String> getLog() { return log; }

    /** Mean length of the recent ticks, in milliseconds. */
    public synchronized double getAverageTickTime() {
        int n = Math.min(ticksRecorded, TICK_SAMPLES);
        if (n == 0) return 0;
        long sum = 0;
        for (int i = 0; i < n; i++) sum += tickNanos[i];
        return sum / (double) n / 1_000_000.0;
    }

    /** 20 while the recent ticks fit in 50 ms, else 1000 / tick ms; the same figure for all three spans. */
    public double[] getTPS() {
        double ms = getAverageTickTime();
        double tps = ms <= 50 ? 20 : 1000 / ms;
        return new double[] {tps, tps, tps};
    }

    private synchronized void recordTick(long nanos) { tickNanos[ticksRecorded++ % TICK_SAMPLES] = nanos; }

    public World createWorld(String name, World.Environment environment) {
        World world = new World(this, name, new File(root, name), environment);
        worlds.put(name, world);
        return world;
    }

    /** Reads plugin.yml from the class path, makes its main class, registers its commands and calls onLoad. */
    public JavaPlugin loadPlugin() throws Exception {
        PluginDescriptionFile description;
        try (InputStream in = Server.class.getClassLoader().getResourceAsStream("plugin.yml")) {
            description = PluginDescriptionFile.read(in);
        }
        JavaPlugin plugin = (JavaPlugin) Class.forName(description.getMain()).getDeclaredConstructor().newInstance();
        plugin.init(this, description, new File(root, "plugins/" + description.getName()));
        for (String command : description.getCommands()) commands.put(command, new PluginCommand(command));
        pluginManager.addPlugin(plugin);
        plugin.onLoad();
        return plugin;
    }

    public void enablePlugin(JavaPlugin plugin) {
        plugin.setEnabled(true);
        plugin.onEnable();
    }

    /** Calls onDisable, then cancels the plug-in's tasks and drops its listeners. */
    public void disablePlugin(JavaPlugin plugin) {
        plugin.onDisable();
        scheduler.cancelTasks(plugin);
        pluginManager.unregisterAll(plugin);
        plugin.setEnabled(false);
    }

    /** A player joins at the spawn of the first world, with the given permissions. */
    public Player join(String name, String... permissions) {
        World world = worlds.values().iterator().next();
        Player player = new Player(name, world.getSpawnLocation(), viewDistance);
        for (String p : permissions) player.addPermission(p);
        world.addPlayer(player);
        players.add(player);
        pluginManager.callEvent(new PlayerJoinEvent(player));
        return player;
    }

    public void quit(Player player) {
        pluginManager.callEvent(new PlayerQuitEvent(player));
        players.remove(player);
        player.setOnline(false);
        player.getWorld().forget(player);
    }

    /** Runs a command line such as "opt status" as the sender. */
    public boolean dispatchCommand(CommandSender sender, String line) {
        String[] words = line.trim().split("\\s+");
        PluginCommand command = commands.get(words[0].toLowerCase());
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        return command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    /** Runs n ticks on the calling thread, which becomes the main thread. */
    public void tick(int n) {
        for (int i = 0; i < n; i++) tick();
    }

    /**
     * One tick: the tasks due, then every entity ticks (EntityTickEvent first; a cancelled one does
     * not move). The time this takes is recorded; then the tick waits for the async tasks it started.
     */
    public void tick() {
        mainThread = Thread.currentThread();
        long start = System.nanoTime();
        currentTick++;
        scheduler.runDue(currentTick);
        for (World world : worlds.values()) {
            for (Entity entity : world.getEntities()) {
                if (entity instanceof Player) continue;
                EntityTickEvent event = new EntityTickEvent(entity);
                pluginManager.callEvent(event);
                entity.tick(!event.isCancelled());
            }
        }
        recordTick(System.nanoTime() - start);
        scheduler.awaitAsync();
    }
}
