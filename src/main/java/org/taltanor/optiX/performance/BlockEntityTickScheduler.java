/*
 * Every 5 ticks, while server tick time runs high, this walks each normal world's loaded chunks
 * and keeps a cached count of block entities per chunk. Each count is refreshed at most about once
 * a second. The timer callback first updates a hysteresis flag from the lag monitor's current
 * MSPT. Only while that flag is set does it visit worlds that have players. In each such world it
 * adds each chunk's cached count to a running budget of 25 and stops when the budget is used up.
 * The cache and tick counter persist between runs, and cache entries for unloaded chunks are
 * pruned on each pass.
 */
package org.taltanor.optiX.performance;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Chunk;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;
import org.taltanor.optiX.config.OptiXConfig;
import org.taltanor.optiX.monitoring.LagMonitor;

public class BlockEntityTickScheduler {
    
    private final JavaPlugin plugin;
    private final OptiXConfig config;
    private final LagMonitor lagMonitor;
    private BukkitTask schedulerTask;
    /**
     * Defaults to true; start refuses to schedule while it is false, and setEnabled changes it
     * while also starting or stopping the timer.
     */
    private boolean enabled = true;
    /**
     * Incremented once per timer run, that is every 5 ticks; its parity is tested for far chunks
     * with many block entities.
     */
    private int tickCounter = 0;
    /**
     * Hysteresis state that persists between runs until MSPT falls below 80% of the threshold;
     * stop also clears it.
     */
    private boolean isOptimizing = false;
    
    /**
     * Concurrent map so that removeIf on the live key set and computeIfAbsent both work on it
     * directly; keys have the form world:x,z.
     */
    private final Map<String, ChunkBlockEntityData> chunkData = new ConcurrentHashMap<>();
    
    /**
     * Chunk distance, checked on each axis separately, that makes a chunk a priority chunk: a 5x5
     * chunk square centred on a player's chunk.
     */
    private static final int PRIORITY_RADIUS = 2;
    private static final int FAR_RADIUS = 8;
    
    public BlockEntityTickScheduler(JavaPlugin plugin, OptiXConfig config, LagMonitor lagMonitor) {
        this.plugin = plugin;
        this.config = config;
        this.lagMonitor = lagMonitor;
    }
    
    public void start() {
        // This guard keeps repeated start calls from scheduling a second timer; stop nulls the
        // handle so that start can run again.
        if (!enabled || schedulerTask != null) return;
        
        // The delay and period are both 5 ticks.
        schedulerTask = plugin.getServer().getScheduler().runTaskTimer(
            plugin,
            this::processBlockEntities,
            5,
            5
        );
        
        plugin.getLogger().info("BlockEntityTickScheduler started");
    }
    
    public void stop() {
        if (schedulerTask != null) {
            schedulerTask.cancel();
            schedulerTask = null;
        }
        // Clearing the flag means that after a restart MSPT must exceed the threshold again before
        // any chunk is processed.
        isOptimizing = false;
    }
    
    private void processBlockEntities() {
        tickCounter++;
        
        // Start above the threshold, stop only once below 80% of it
        double mspt = lagMonitor.getMetricsCollector().getCurrentMspt();
        // With a threshold of 50, optimizing turns on above 50 MSPT and off below 40; readings
        // from 40 to 50 leave the flag as it was.
        if (mspt > config.getMobCapThreshold() && !isOptimizing) {
            isOptimizing = true;
        } else if (mspt < config.getMobCapThreshold() * 0.8 && isOptimizing) {
            isOptimizing = false;
        }
        
        if (!isOptimizing) return;
        
        for (World world : plugin.getServer().getWorlds()) {
            // Only worlds with the NORMAL environment are processed; nether and end worlds are
            // skipped.
            if (world.getEnvironment() != World.Environment.NORMAL) continue;
            
            processWorldBlockEntities(world);
        }
    }
    
    private void processWorldBlockEntities(World world) {
        Map<String, List<int[]>> playerChunks = getPlayerChunks(world);
        
        // A world with no players has no priority chunks, so it is skipped entirely, including the
        // pruning below.
        if (playerChunks.isEmpty()) return;
        
        int processed = 0;
        // The budget counts block entities, not chunks: a first chunk holding 30 block entities
        // uses it all, so the loop breaks before the next chunk in loaded-chunk order.
        int maxProcess = 25;
        
        // Entries of this world's chunks that have unloaded are dropped.
        Set<String> loaded = new HashSet<>();
        for (Chunk chunk : world.getLoadedChunks()) loaded.add(getChunkKey(world.getName(), chunk.getX(), chunk.getZ()));
        // Keys start with the world name plus a colon, so this prefix test limits pruning to the
        // current world's entries.
        chunkData.keySet().removeIf(k -> k.startsWith(world.getName() + ":") && !loaded.contains(k));
        
        for (Chunk chunk : world.getLoadedChunks()) {
            if (processed >= maxProcess) break;
            
            String chunkKey = getChunkKey(world.getName(), chunk.getX(), chunk.getZ());
            // Entries are keyed by world name and chunk coordinates, and kept while the chunk
            // stays loaded.
            ChunkBlockEntityData data = chunkData.computeIfAbsent(chunkKey, k -> new ChunkBlockEntityData());
            
            // Counts are cached for just over 1000 ms; a new entry has lastRefresh 0, so it is
            // counted on its first visit.
            if (data.needsRefresh()) {
                data.blockEntityCount = countBlockEntities(chunk);
                data.lastRefresh = System.currentTimeMillis();
            }
            
            // The map holds a single entry keyed by this world's name, so this get returns the
            // chunk list of the world's players.
            boolean isPriority = isNearPlayer(chunk.getX(), chunk.getZ(), playerChunks.get(world.getName()));
            
            // Only chunks outside every player's square that hold more than 10 block entities take
            // this branch; on both paths the chunk's count is added to the budget.
            if (!isPriority && data.blockEntityCount > 10) {
                if (tickCounter % 2 != 0) {
                    processed += data.blockEntityCount;
                    continue;
                }
            }
            
            processed += data.blockEntityCount;
        }
    }
    
    private Map<String, List<int[]>> getPlayerChunks(World world) {
        Map<String, List<int[]>> playerChunks = new HashMap<>();
        
        for (Player player : world.getPlayers()) {
            // Shifting right by 4 turns a block coordinate into a chunk coordinate, rounding
            // negatives down: block -1 lands in chunk -1 and block 17 in chunk 1.
            int cx = player.getLocation().getBlockX() >> 4;
            int cz = player.getLocation().getBlockZ() >> 4;
            
            playerChunks.computeIfAbsent(world.getName(), k -> new ArrayList<>()).add(new int[]{cx, cz});
        }
        
        return playerChunks;
    }
    
    private boolean isNearPlayer(int cx, int cz, List<int[]> playerChunks) {
        // A null list means no player chunks were recorded, so no chunk counts as near.
        if (playerChunks == null) return false;
        
        for (int[] chunk : playerChunks) {
            int dx = Math.abs(cx - chunk[0]);
            int dz = Math.abs(cz - chunk[1]);
            // For a player in chunk (1,1), chunk (3,0) has dx 2 and dz 1 and is a priority chunk,
            // while chunk (4,0) has dx 3 and is not.
            if (dx <= PRIORITY_RADIUS && dz <= PRIORITY_RADIUS) {
                return true;
            }
        }
        return false;
    }
    
    private int countBlockEntities(Chunk chunk) {
        // The length of the chunk's block entity state array is the number that gets cached.
        return chunk.getTileEntities().length;
    }
    
    private String getChunkKey(String world, int x, int z) {
        return world + ":" + x + "," + z;
    }
    
    public boolean isOptimizing() {
        return isOptimizing;
    }
    
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        if (enabled) start();
        else stop();
    }
    
    public boolean isEnabled() {
        return enabled;
    }
    
    private static class ChunkBlockEntityData {
        int blockEntityCount = 0;
        long lastRefresh = 0;
        /**
         * Value in milliseconds, compared against the wall clock.
         */
        private final long refreshInterval = 1000;
        
        public boolean needsRefresh() {
            return System.currentTimeMillis() - lastRefresh > refreshInterval;
        }
    }
}
