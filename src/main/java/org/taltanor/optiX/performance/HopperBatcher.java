/*
 * At a configured interval, while tick time is at or below the configured threshold, this walks
 * each normal world's loaded chunks and caches where the hoppers in each chunk are. It then moves
 * dropped item entities near those hoppers into the hoppers' inventories. processWorldHoppers
 * rescans a chunk's cached list when it is stale, hands the list to processHopperList with the
 * configured batch size, and afterwards prunes entries for chunks that are no longer loaded.
 * HopperLocation stores only a world name and block coordinates, so the block and the hopper state
 * are looked up again on every run. reload clears the cache between stop and start.
 */
package org.taltanor.optiX.performance;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.Hopper;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;
import org.taltanor.optiX.config.OptiXConfig;
import org.taltanor.optiX.monitoring.LagMonitor;

public class HopperBatcher {
    
    private final JavaPlugin plugin;
    private final OptiXConfig config;
    private final LagMonitor lagMonitor;
    /**
     * Keys have the form world:x,z; the map is concurrent so that removeIf can run on its live key
     * set.
     */
    private final Map<String, HoppersInChunk> chunkHoppers = new ConcurrentHashMap<>();
    private BukkitTask batchTask;
    private boolean enabled = true;
    private int tickCounter = 0;
    
    public HopperBatcher(JavaPlugin plugin, OptiXConfig config, LagMonitor lagMonitor) {
        this.plugin = plugin;
        this.config = config;
        this.lagMonitor = lagMonitor;
    }
    
    public void start() {
        // Both the runtime flag and the config switch must allow batching, and a non-null task
        // means the timer is already running.
        if (!enabled || !config.isHopperBatchingEnabled() || batchTask != null) return;
        
        int interval = config.getHopperBatchInterval();
        // The first run comes after 20 ticks and then repeats every interval ticks; the interval
        // is read only here, so a changed value takes effect through reload.
        batchTask = plugin.getServer().getScheduler().runTaskTimer(
            plugin,
            this::processHoppers,
            20,
            interval
        );
        
        plugin.getLogger().info("HopperBatcher started with interval: " + interval + " ticks");
    }
    
    public void stop() {
        if (batchTask != null) {
            batchTask.cancel();
            batchTask = null;
        }
    }
    
    public void reload() {
        // start re-reads the config switch and interval, and clearing the cache in between forces
        // every chunk to be rescanned on the next run.
        stop();
        chunkHoppers.clear();
        start();
    }
    
    private void processHoppers() {
        tickCounter++;
        
        double mspt = lagMonitor.getMetricsCollector().getCurrentMspt();
        // Unlike the other optimizers, hoppers are batched only when MSPT is at or below the
        // threshold.
        if (mspt > config.getMobCapThreshold()) {
            return;
        }
        
        for (World world : plugin.getServer().getWorlds()) {
            if (world.getEnvironment() != World.Environment.NORMAL) continue;
            
            processWorldHoppers(world);
        }
    }
    
    private void processWorldHoppers(World world) {
        String worldName = world.getName();
        Set<String> loaded = new HashSet<>();
        
        for (Chunk chunk : world.getLoadedChunks()) {
            String chunkKey = worldName + ":" + chunk.getX() + "," + chunk.getZ();
            loaded.add(chunkKey);
            // A new entry starts with lastRefresh 0, so its chunk is scanned on its first visit.
            HoppersInChunk hoppers = chunkHoppers.computeIfAbsent(chunkKey, k -> new HoppersInChunk());
            
            if (hoppers.needsRefresh()) {
                hoppers.refreshHoppers(chunk);
            }
            
            // The batch size limits item moves per call and each chunk gets its own call, so each
            // loaded chunk has its own budget on every run.
            processHopperList(hoppers.hoppers, config.getHopperBatchSize());
        }
        // Entries of this world's chunks that have unloaded are dropped.
        chunkHoppers.keySet().removeIf(k -> k.startsWith(worldName + ":") && !loaded.contains(k));
    }
    
    private void processHopperList(List<HopperLocation> hoppers, int batchSize) {
        int processed = 0;
        
        for (HopperLocation loc : hoppers) {
            // processed counts items moved across all hoppers in the list, not hoppers visited.
            if (processed >= batchSize) break;
            
            Block block = loc.getBlock();
            // A null block, meaning the world is no longer present, or an unloaded chunk causes
            // this hopper to be skipped.
            if (block != null && block.getWorld().isChunkLoaded(loc.chunkX, loc.chunkZ)) {
                // The cached location may no longer hold a hopper
                if (!(block.getState() instanceof Hopper)) continue;
                // getState is called again after the instanceof test, and the inventory of this
                // new snapshot is the one used below.
                Hopper hopper = (Hopper) block.getState();
                Inventory inv = hopper.getInventory();
                
                if (!inv.containsAtLeast(loc.itemToPull, 1)) {
                    List<Item> items = loc.getNearbyItems();
                    for (Item item : items) {
                        if (processed >= batchSize) break;
                        
                        // firstEmpty returns -1 when every slot holds something, and in that case
                        // the item is left on the ground.
                        if (inv.firstEmpty() != -1) {
                            ItemStack itemStack = item.getItemStack();
                            inv.addItem(itemStack);
                            item.remove();
                            processed++;
                        }
                    }
                }
            }
        }
    }
    
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        if (enabled && config.isHopperBatchingEnabled()) {
            start();
        } else {
            stop();
        }
    }
    
    public boolean isEnabled() {
        return enabled;
    }
    
    private class HoppersInChunk {
        private final List<HopperLocation> hoppers = new ArrayList<>();
        private long lastRefresh = 0;
        /**
         * The value is compared with milliseconds, so a chunk's list is rescanned once it is more
         * than 1.2 seconds old.
         */
        private final int refreshInterval = 1200;
        
        public void refreshHoppers(Chunk chunk) {
            // Clearing the list first makes hoppers that have been broken since the last scan drop
            // out of it.
            hoppers.clear();
            for (BlockState state : chunk.getTileEntities()) {
                if (state instanceof Hopper) {
                    hoppers.add(new HopperLocation(state.getLocation()));
                }
            }
            lastRefresh = System.currentTimeMillis();
        }
        
        public boolean needsRefresh() {
            return System.currentTimeMillis() - lastRefresh > refreshInterval;
        }
    }
    
    private class HopperLocation {
        private final String worldName;
        private final int x, y, z;
        private final int chunkX, chunkZ;
        private final ItemStack itemToPull;
        
        public HopperLocation(Location loc) {
            this.worldName = loc.getWorld().getName();
            this.x = loc.getBlockX();
            this.y = loc.getBlockY();
            this.z = loc.getBlockZ();
            // Shifting right by 4 gives the chunk coordinates used by the loaded-chunk check.
            this.chunkX = x >> 4;
            this.chunkZ = z >> 4;
            this.itemToPull = new ItemStack(Material.AIR);
        }
        
        public Block getBlock() {
            World world = Bukkit.getWorld(worldName);
            if (world == null) return null;
            return world.getBlockAt(x, y, z);
        }
        
        public List<Item> getNearbyItems() {
            List<Item> items = new ArrayList<>();
            World world = Bukkit.getWorld(worldName);
            if (world == null) return items;
            
            // The centre is the block's minimum corner, not its middle, because the integer
            // coordinates are used directly.
            Location center = new Location(world, x, y, z);
            double radius = 4.0;
            
            // The 7x5x7 offsets give 245 probe points, but each probe only selects a chunk; the
            // distance test against the centre, up to 4 blocks, decides which items count.
            for (int dx = -3; dx <= 3; dx++) {
                for (int dy = -2; dy <= 2; dy++) {
                    for (int dz = -3; dz <= 3; dz++) {
                        Location check = center.clone().add(dx, dy, dz);
                        for (Entity e : check.getChunk().getEntities()) {
                            // The contains check stops an item from being added again when several
                            // probe points fall in the same chunk.
                            if (e instanceof Item && e.getLocation().distance(center) <= radius && !items.contains(e)) {
                                items.add((Item) e);
                            }
                        }
                    }
                }
            }
            return items;
        }
    }
}
