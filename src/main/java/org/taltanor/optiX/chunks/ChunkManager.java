/*
 * Decides which chunks may be unloaded and keeps per-chunk entity counts current, using the same
 * "world:x,z" keys as ChunkHeatMap. Pins live in a concurrent set here, while heat and activity
 * come from the shared ChunkHeatMap, whose tracked count and ordering drive unloadColdChunks.
 * Worlds are looked up by name on each call, and an unknown world makes each method that touches a
 * world return without effect.
 */
package org.taltanor.optiX.chunks;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.taltanor.optiX.chunks.degradation.ChunkDegradationManager;
import org.taltanor.optiX.config.OptiXConfig;

/**
 * Manages chunk loading, unloading, and activity tracking
 */
public class ChunkManager {
    private final OptiXConfig config;
    private final ChunkHeatMap heatMap;
    private final ChunkDegradationManager degradationManager;
    /**
     * Keys use the same format as ChunkHeatMap, so keys parsed from the heat map match pins
     * directly.
     */
    private final Set<String> pinnedChunks = ConcurrentHashMap.newKeySet();

    public ChunkManager(OptiXConfig config, ChunkHeatMap heatMap, ChunkDegradationManager degradationManager) {
        this.config = config;
        this.heatMap = heatMap;
        this.degradationManager = degradationManager;
    }

    /**
     * Pin a chunk so it won't be unloaded
     */
    public void pinChunk(String worldName, int chunkX, int chunkZ) {
        String key = worldName + ":" + chunkX + "," + chunkZ;
        pinnedChunks.add(key);
    }

    /**
     * Unpin a chunk
     */
    public void unpinChunk(String worldName, int chunkX, int chunkZ) {
        String key = worldName + ":" + chunkX + "," + chunkZ;
        pinnedChunks.remove(key);
    }

    /**
     * Check if a chunk is pinned
     */
    public boolean isPinned(String worldName, int chunkX, int chunkZ) {
        String key = worldName + ":" + chunkX + "," + chunkZ;
        return pinnedChunks.contains(key);
    }

    /**
     * Unload cold chunks (those with low heat scores)
     */
    public void unloadColdChunks() {
        int maxKept = config.getChunkMaxKept();
        int currentCount = heatMap.getTrackedChunkCount();

        // The budget counts chunks tracked in the heat map, not chunks loaded in the world; with
        // maxKept 100 and 120 tracked, up to 20 are unloaded.
        if (currentCount <= maxKept) {
            return;
        }

        int toUnload = currentCount - maxKept;
        Map<String, Double> chunksByHeat = heatMap.getChunksByHeat();

        int unloaded = 0;
        // Entries arrive in getChunksByHeat order, which is descending heat, and each one at or
        // above 10 is skipped.
        for (Map.Entry<String, Double> entry : chunksByHeat.entrySet()) {
            if (unloaded >= toUnload) {
                break;
            }

            if (entry.getValue() < 10.0) { // Only unload very cold chunks
                String key = entry.getKey();
                // A key such as "world:3,-2" splits into world "world" and coordinates 3 and -2.
                String[] parts = key.split(":");
                String worldName = parts[0];
                String[] coords = parts[1].split(",");
                int chunkX = Integer.parseInt(coords[0]);
                int chunkZ = Integer.parseInt(coords[1]);

                if (!isPinned(worldName, chunkX, chunkZ) && !hasNearbyPlayers(worldName, chunkX, chunkZ)) {
                    World world = Bukkit.getWorld(worldName);
                    if (world != null && world.isChunkLoaded(chunkX, chunkZ)) {
                        world.unloadChunk(chunkX, chunkZ);
                        // Only chunks actually unloaded count toward the budget; pinned, occupied
                        // or already unloaded chunks do not.
                        unloaded++;
                    }
                }
            }
        }
    }

    /**
     * Check if any players are near a chunk
     */
    private boolean hasNearbyPlayers(String worldName, int chunkX, int chunkZ) {
        World world = Bukkit.getWorld(worldName);
        if (world == null) {
            return false;
        }

        // Integer division rounds down, so 48 blocks gives a radius of 3 chunks, which is a 7 by 7
        // square, and anything under 16 checks only the chunk itself.
        int radius = config.getChunkTrackRadius() / 16; // Convert blocks to chunks
        for (int x = chunkX - radius; x <= chunkX + radius; x++) {
            for (int z = chunkZ - radius; z <= chunkZ + radius; z++) {
                // Unloaded chunks are skipped so the scan never forces a chunk to load, and any
                // entity at all, not only a player, counts as nearby.
                if (world.isChunkLoaded(x, z)) {
                    Chunk chunk = world.getChunkAt(x, z);
                    if (chunk.getEntities().length > 0) {
                        // Has players or entities
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Update entity count for a chunk
     */
    public void updateChunkEntities(String worldName, int chunkX, int chunkZ) {
        World world = Bukkit.getWorld(worldName);
        if (world == null) {
            return;
        }

        if (!world.isChunkLoaded(chunkX, chunkZ)) {
            return;
        }

        Chunk chunk = world.getChunkAt(chunkX, chunkZ);
        Entity[] entities = chunk.getEntities();

        // Only chunks the heat map already tracks are updated, and the stored heat stays unchanged
        // until recordActivity recomputes it.
        ChunkActivity activity = heatMap.getActivity(worldName, chunkX, chunkZ);
        if (activity != null) {
            activity.setEntityCount(entities.length);
        }
    }

    /**
     * Load a specific chunk
     */
    public void loadChunk(String worldName, int chunkX, int chunkZ) {
        World world = Bukkit.getWorld(worldName);
        if (world != null && !world.isChunkLoaded(chunkX, chunkZ)) {
            world.loadChunk(chunkX, chunkZ);
        }
    }

    /**
     * Unload a specific chunk
     */
    public void unloadChunk(String worldName, int chunkX, int chunkZ) {
        World world = Bukkit.getWorld(worldName);
        if (world != null && world.isChunkLoaded(chunkX, chunkZ)) {
            // The true argument asks Bukkit to save the chunk while unloading it.
            world.unloadChunk(chunkX, chunkZ, true);
        }
    }

    public ChunkHeatMap getHeatMap() {
        return heatMap;
    }

    public ChunkDegradationManager getDegradationManager() {
        return degradationManager;
    }

    public int getPinnedChunkCount() {
        return pinnedChunks.size();
    }
}
