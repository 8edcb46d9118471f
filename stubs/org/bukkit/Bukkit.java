// Stand-in for the Bukkit API (no registry serves Paper): static access to the one running stand-in server.
package org.bukkit;

import java.util.Collection;
import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {
    private static Server server;

    private Bukkit() {}

    /** Host hook: the stand-in server registers itself here when it is made. */
    public static void setServer(Server s) { server = s; }

    public static Server getServer() { return server; }
    public static BukkitScheduler getScheduler() { return server.getScheduler(); }
    public static PluginManager getPluginManager() { return server.getPluginManager(); }
    public static List<World> getWorlds() { return server.getWorlds(); }
    public static World getWorld(String name) { return server.getWorld(name); }
    public static Collection<? extends Player> getOnlinePlayers() { return server.getOnlinePlayers(); }
    public static boolean isPrimaryThread() { return server.isPrimaryThread(); }
    public static double[] getTPS() { return server.getTPS(); }
    public static double getAverageTickTime() { return server.getAverageTickTime(); }
}
