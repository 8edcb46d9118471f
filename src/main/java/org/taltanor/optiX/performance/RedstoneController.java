/*
 * Checks tick time once per server tick and, while it is above the configured redstone threshold,
 * keeps a per-chunk cache of redstone counts and says whether a wire or component block should be
 * processed on the current tick. processRedstone switches throttling on and off, rescans chunks
 * through processWorldRedstone within an update budget, and advances the tick counter that each
 * chunk's phase checks read. shouldProcessBlock is public and reads cache entries that only the
 * timer task creates. start must run before any throttling happens, and stop clears it.
 */
package org.taltanor.optiX.performance;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Chunk;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;
import org.taltanor.optiX.config.OptiXConfig;
import org.taltanor.optiX.monitoring.LagMonitor;

/**
 * Controller for reducing lag in Redstone contraptions by throttling updates.
 * While throttling, wires are processed every 2 ticks and components every 3 ticks.
 */
public class RedstoneController {

    private final JavaPlugin plugin;
    private final OptiXConfig config;
    private final LagMonitor lagMonitor;
    
    // Per-chunk redstone data cache
    private final Map<String, RedstoneChunkData> chunkRedstoneData = new ConcurrentHashMap<>();
    
    /**
     * Null means no timer is scheduled; start relies on this so it never schedules a second one.
     */
    private BukkitTask controlTask;
    private boolean enabled = true;
    /**
     * Incremented once per timer run; RedstoneChunkData reads it to decide which ticks a chunk's
     * wires and components may run.
     */
    private int tickCounter = 0;
    private boolean isThrottling = false;

    // Tracking sets
    private static final Set<Material> REDSTONE_WIRES = ConcurrentHashMap.newKeySet();
    private static final Set<Material> REDSTONE_COMPONENTS = ConcurrentHashMap.newKeySet();
    private static final Set<Material> REDSTONE_BLOCKS = ConcurrentHashMap.newKeySet();

    static {
        REDSTONE_WIRES.add(Material.REDSTONE_WIRE);
        
        REDSTONE_COMPONENTS.add(Material.REDSTONE_TORCH);
        REDSTONE_COMPONENTS.add(Material.REDSTONE_WALL_TORCH);
        REDSTONE_COMPONENTS.add(Material.REPEATER);
        REDSTONE_COMPONENTS.add(Material.COMPARATOR);
        REDSTONE_COMPONENTS.add(Material.REDSTONE_BLOCK);
        REDSTONE_COMPONENTS.add(Material.REDSTONE_ORE);
        REDSTONE_COMPONENTS.add(Material.DETECTOR_RAIL);
        REDSTONE_COMPONENTS.add(Material.ACTIVATOR_RAIL);
        REDSTONE_COMPONENTS.add(Material.POWERED_RAIL);
        REDSTONE_COMPONENTS.add(Material.LEVER);
        REDSTONE_COMPONENTS.add(Material.STONE_BUTTON);
        REDSTONE_COMPONENTS.add(Material.OAK_BUTTON);
        REDSTONE_COMPONENTS.add(Material.STONE_PRESSURE_PLATE);
        REDSTONE_COMPONENTS.add(Material.LIGHT_WEIGHTED_PRESSURE_PLATE);
        REDSTONE_COMPONENTS.add(Material.HEAVY_WEIGHTED_PRESSURE_PLATE);
        REDSTONE_COMPONENTS.add(Material.OAK_PRESSURE_PLATE);
        
        // Signal-producing blocks; newer materials are looked up by name
        REDSTONE_BLOCKS.add(Material.REDSTONE_BLOCK);
        REDSTONE_BLOCKS.add(Material.OBSERVER);
        try {
            // getMaterial returns null for names this server version does not know, so the set
            // only gains materials that exist.
            Material target = Material.getMaterial("TARGET");
            if (target != null) REDSTONE_BLOCKS.add(target);
        } catch (Exception e) {}
        try {
            Material sculkSensor = Material.getMaterial("SCULK_SENSOR");
            if (sculkSensor != null) REDSTONE_BLOCKS.add(sculkSensor);
        } catch (Exception e) {}
    }

    public RedstoneController(JavaPlugin plugin, OptiXConfig config, LagMonitor lagMonitor) {
        this.plugin = plugin;
        this.config = config;
        this.lagMonitor = lagMonitor;
    }

    public void start() {
        // Both the runtime flag and the config switch must be on.
        if (!enabled || !config.isRedstoneControlEnabled() || controlTask != null) {
            return;
        }

        controlTask = plugin.getServer().getScheduler().runTaskTimer(
                plugin, this::processRedstone, 1L, 1L
        );

        plugin.getLogger().info("RedstoneController started");
    }

    public void stop() {
        if (controlTask != null) {
            controlTask.cancel();
            controlTask = null;
        }
        // Once stopped, shouldProcessBlock answers true for every block.
        isThrottling = false;
    }

    public void reload() {
        stop();
        // Clearing the cache forces every chunk to be rescanned; start then checks both switches
        // again.
        chunkRedstoneData.clear();
        start();
    }

    private void processRedstone() {
        tickCounter++;
        double mspt = lagMonitor.getMetricsCollector().getCurrentMspt();
        double threshold = config.getRedstoneThreshold();

        // The same threshold turns throttling on and off, and an MSPT exactly equal to it counts
        // as not throttling.
        boolean shouldThrottle = mspt > threshold;
        
        if (shouldThrottle && !isThrottling) {
            isThrottling = true;
            plugin.getLogger().info("RedstoneController: High MSPT detected (" + mspt + "), enabling throttling");
        } else if (!shouldThrottle && isThrottling) {
            isThrottling = false;
            plugin.getLogger().info("RedstoneController: MSPT normalized, disabling throttling");
        }

        if (!isThrottling) return;

        // Process contraptions using budget
        int maxUpdates = config.getRedstoneMaxUpdates();
        int processed = 0;
        
        for (World world : plugin.getServer().getWorlds()) {
            if (world.getEnvironment() != World.Environment.NORMAL) continue;
            if (processed >= maxUpdates) break;
            
            // Each world gets whatever budget earlier worlds left: with maxUpdates 100 and the
            // first world using 40, the next world gets 60.
            processed += processWorldRedstone(world, maxUpdates - processed);
        }
    }

    /**
     * Refreshes per-chunk redstone counts and spends the update budget across loaded chunks.
     */
    private int processWorldRedstone(World world, int remainingBudget) {
        int processed = 0;

        for (Chunk chunk : world.getLoadedChunks()) {
            if (processed >= remainingBudget) break;

            // Must match getChunkKey exactly, or shouldProcessBlock will not find this entry.
            String chunkKey = world.getName() + ":" + chunk.getX() + "," + chunk.getZ();
            RedstoneChunkData data = chunkRedstoneData.computeIfAbsent(chunkKey, k -> new RedstoneChunkData());

            // New entries have lastRefresh 0, so they are scanned on their first visit.
            if (data.needsRefresh()) {
                data.scanChunk(chunk);
            }

            // Each chunk with redstone uses at most a tenth of the remaining budget, once per tick
            if (data.redstoneCount > 0 && data.updateTick != tickCounter) {
                // Based on the budget passed in, not on what is left: with 100 this is 10, so a
                // chunk of 25 counts 10 and a chunk of 3 counts 3; with 5 it is still 1.
                int chunkBudget = Math.max(1, remainingBudget / 10); // Chunk-level fairness
                processed += Math.min(data.redstoneCount, chunkBudget);
                // Stops the same chunk from being counted twice in one tick.
                data.updateTick = tickCounter;
            }
        }
        return processed;
    }

    public boolean shouldProcessBlock(Block block) {
        if (!isThrottling) return true;

        Material type = block.getType();
        
        if (REDSTONE_WIRES.contains(type)) {
            String key = getChunkKey(block.getChunk());
            RedstoneChunkData data = chunkRedstoneData.get(key);
            // A chunk not yet scanned by the timer has no entry, so its wires are skipped while
            // throttling.
            return data != null && data.shouldProcessWire();
        }

        if (REDSTONE_COMPONENTS.contains(type)) {
            String key = getChunkKey(block.getChunk());
            RedstoneChunkData data = chunkRedstoneData.get(key);
            return data != null && data.shouldProcessComponent();
        }

        // Blocks that are neither wires nor components are never throttled.
        return true;
    }

    private String getChunkKey(Chunk chunk) {
        return chunk.getWorld().getName() + ":" + chunk.getX() + "," + chunk.getZ();
    }

    private class RedstoneChunkData {
        private int redstoneCount = 0;
        private int wireCount = 0;
        private int componentCount = 0;
        private long lastRefresh = 0;
        private int updateTick = 0;
        private int tickOffset = 0;
        /**
         * Compared with wall-clock milliseconds, not ticks, so rescans depend on real time.
         */
        private final int refreshInterval = 200; // milliseconds
        
        public void scanChunk(Chunk chunk) {
            redstoneCount = 0;
            wireCount = 0;
            componentCount = 0;

            // Only block states the chunk reports as tile entities are counted here.
            for (BlockState state : chunk.getTileEntities()) {
                Material type = state.getType();
                if (REDSTONE_WIRES.contains(type)) {
                    redstoneCount++;
                    wireCount++;
                } else if (REDSTONE_COMPONENTS.contains(type)) {
                    redstoneCount++;
                    componentCount++;
                }
            }
            lastRefresh = System.currentTimeMillis();
            // Offset based on chunk coordinates so chunks don't all update on the same tick
            tickOffset = (chunk.getX() * 31 + chunk.getZ() * 17) % 10;
        }

        public boolean needsRefresh() {
            return System.currentTimeMillis() - lastRefresh > refreshInterval;
        }

        public boolean shouldProcessWire() {
            // A chunk with offset 1 lets its wires run on odd counter values, one with offset 0 on
            // even ones; a negative sum gives a nonzero remainder and is skipped.
            return (tickCounter + tickOffset) % 2 == 0; // Standard 2-tick wire throttle
        }

        public boolean shouldProcessComponent() {
            // Every third counter value, shifted by the chunk's offset.
            return (tickCounter + tickOffset) % 3 == 0; // 3-tick component throttle
        }
        
        private int getUpdateTick() { return updateTick; }
    }

    public boolean isThrottling() { return isThrottling; }
    public boolean isEnabled() { return enabled; }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        // Anything short of both switches being on stops the timer.
        if (enabled && config.isRedstoneControlEnabled()) start();
        else stop();
    }
}
