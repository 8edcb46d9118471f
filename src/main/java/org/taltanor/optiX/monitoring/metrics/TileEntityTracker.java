/*
 * Counts entities and tile entities in the loaded chunks of every world, keeping per-world maps
 * and totals for the latest scan. The scan must run on the main thread. When called from another
 * thread with a plugin set, update reschedules itself there and returns, so the previous counts
 * stay visible until that run. Getters only read the last scan, and a world name that was not
 * scanned returns 0.
 */
package org.taltanor.optiX.monitoring.metrics;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.World;
import org.bukkit.plugin.Plugin;

public class TileEntityTracker {
    private final Map<String, Integer> entityCountByWorld = new HashMap<>();
    private final Map<String, Integer> tileEntityCountByWorld = new HashMap<>();
    private int totalEntityCount = 0;
    private int totalTileEntityCount = 0;

    private Plugin plugin;

    public void setPlugin(Plugin plugin) {
        this.plugin = plugin;
    }

    public void update() {
        // Ensure we're on the main thread for Bukkit API
        if (plugin != null && !Bukkit.isPrimaryThread()) {
            Bukkit.getScheduler().runTask(plugin, this::update);
            return;
        }

        // Everything is cleared before scanning, so worlds no longer present drop out instead of
        // keeping stale counts.
        entityCountByWorld.clear();
        tileEntityCountByWorld.clear();
        totalEntityCount = 0;
        totalTileEntityCount = 0;

        for (World world : Bukkit.getWorlds()) {
            int entityCount = 0;
            int tileEntityCount = 0;

            for (Chunk chunk : world.getLoadedChunks()) {
                entityCount += chunk.getEntities().length;
                tileEntityCount += chunk.getTileEntities().length;
            }

            entityCountByWorld.put(world.getName(), entityCount);
            tileEntityCountByWorld.put(world.getName(), tileEntityCount);
            totalEntityCount += entityCount;
            totalTileEntityCount += tileEntityCount;
        }
    }

    public int getTotalEntityCount() {
        return totalEntityCount;
    }

    public int getTotalTileEntityCount() {
        return totalTileEntityCount;
    }

    public int getEntityCount(String worldName) {
        return entityCountByWorld.getOrDefault(worldName, 0);
    }

    public int getTileEntityCount(String worldName) {
        return tileEntityCountByWorld.getOrDefault(worldName, 0);
    }

    public boolean isHighEntityLoad() {
        // The limits here and below are fixed totals across all worlds and are not read from
        // config.
        return totalEntityCount > 500;
    }

    public boolean isHighTileEntityLoad() {
        return totalTileEntityCount > 200;
    }
}
