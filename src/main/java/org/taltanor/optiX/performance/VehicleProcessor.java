package org.taltanor.optiX.performance;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Boat;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Horse;
import org.bukkit.entity.Minecart;
import org.bukkit.entity.Pig;
import org.bukkit.entity.Player;
import org.bukkit.entity.Strider;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;
import org.taltanor.optiX.config.OptiXConfig;
import org.taltanor.optiX.monitoring.LagMonitor;

/**
 * Tracks vehicles (minecarts, boats and rideable mobs) far from players while the server is lagging.
 */
public class VehicleProcessor {
    
    private final JavaPlugin plugin;
    private final OptiXConfig config;
    private final LagMonitor lagMonitor;
    
    private BukkitTask processorTask;
    private boolean enabled = true;
    private int tickCounter = 0;
    private boolean isOptimizing = false;
    
    // Radius in blocks to consider "nearby"
    private static final int NEARBY_RADIUS = 32;
    
    public VehicleProcessor(JavaPlugin plugin, OptiXConfig config, LagMonitor lagMonitor) {
        this.plugin = plugin;
        this.config = config;
        this.lagMonitor = lagMonitor;
    }
    
    /**
     * Start the vehicle processor.
     */
    public void start() {
        if (!enabled || processorTask != null) return;
        
        // Run vehicle optimization at 0.5 second intervals (10 ticks)
        processorTask = plugin.getServer().getScheduler().runTaskTimer(
            plugin,
            this::processVehicles,
            10L,
            10L
        );
        
        plugin.getLogger().info("VehicleProcessor started");
    }
    
    /**
     * Stop the vehicle processor.
     */
    public void stop() {
        if (processorTask != null) {
            processorTask.cancel();
            processorTask = null;
        }
        isOptimizing = false;
    }
    
    /**
     * Process all vehicles with bounded iteration to prevent main thread stalls.
     */
    private void processVehicles() {
        // Advances once per 10-tick run, so each parity recurs every 20 server ticks.
        tickCounter++;
        
        double mspt = lagMonitor.getMetricsCollector().getCurrentMspt();
        
        // Check if optimization is needed
        if (mspt > config.getMobCapThreshold() && !isOptimizing) {
            // Same hysteresis as projectiles: on above the mob cap threshold, off only below 80%
            // of it, e.g. 50 and 40.
            isOptimizing = true;
        } else if (mspt < config.getMobCapThreshold() * 0.8 && isOptimizing) {
            isOptimizing = false;
        }
        
        if (!isOptimizing) {
            return;
        }
        
        // Check each world
        for (World world : plugin.getServer().getWorlds()) {
            // Only worlds of the NORMAL environment are scanned.
            if (world.getEnvironment() != World.Environment.NORMAL) {
                continue;
            }
            
            processWorldVehicles(world);
        }
    }
    
    /**
     * Process vehicles in a single world.
     * Uses bounded iteration to avoid main thread stalls.
     */
    private void processWorldVehicles(World world) {
        // Get all player positions for distance calculation
        List<int[]> playerPositions = getPlayerPositions(world);
        // With no players there is no reference point, so the whole world is skipped.
        if (playerPositions.isEmpty()) {
            return;
        }
        
        int processed = 0;
        int maxProcess = 15; // Per-world limit to prevent main thread stalls
        
        // Process vehicles with early termination
        for (Entity entity : world.getEntities()) {
            if (!isVehicle(entity)) {
                continue;
            }
            
            // Checked before counting and only distant vehicles count, so at most 15 distant
            // vehicles per world are handled each run.
            if (processed >= maxProcess) {
                break; // Early termination - prevent main thread from being blocked
            }
            
            Location loc = entity.getLocation();
            
            // Check if near any player
            boolean isNearPlayer = isNearAnyPlayer(loc, playerPositions);
            
            if (!isNearPlayer) {
                // Distant vehicles count toward the limit
                processed++;
                
                // Distant vehicles are split by run parity.
                if (tickCounter % 2 == 0) {
                    continue;
                }
            }
        }
    }
    
    /**
     * Check if an entity is a vehicle (minecart, boat, horse, pig or strider).
     */
    private boolean isVehicle(Entity entity) {
        // Only these five types count; ridden state is not checked.
        return entity instanceof Minecart || 
               entity instanceof Boat ||
               entity instanceof Horse ||
               entity instanceof Pig ||
               entity instanceof Strider;
    }
    
    /**
     * Get all player positions in a world.
     */
    private List<int[]> getPlayerPositions(World world) {
        List<int[]> positions = new ArrayList<>();
        for (Player player : world.getPlayers()) {
            Location loc = player.getLocation();
            // Only X and Z are kept, so height plays no part in the proximity test.
            positions.add(new int[]{loc.getBlockX(), loc.getBlockZ()});
        }
        return positions;
    }
    
    /**
     * Check if a location is near any player.
     */
    private boolean isNearAnyPlayer(Location loc, List<int[]> positions) {
        int x = loc.getBlockX();
        int z = loc.getBlockZ();
        
        for (int[] pos : positions) {
            int dx = Math.abs(x - pos[0]);
            int dz = Math.abs(z - pos[1]);
            
            // Per-axis square test: a vehicle 32 blocks off on both X and Z, about 45 blocks in a
            // straight line, still counts as near.
            if (dx <= NEARBY_RADIUS && dz <= NEARBY_RADIUS) {
                return true;
            }
        }
        
        return false;
    }
    
    public boolean isOptimizing() {
        return isOptimizing;
    }
    
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        if (enabled) {
            start();
        } else {
            stop();
        }
    }
    
    public boolean isEnabled() {
        return enabled;
    }
}
