package org.taltanor.optiX.performance;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.Egg;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Fireball;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.SmallFireball;
import org.bukkit.entity.Snowball;
import org.bukkit.entity.SpectralArrow;
import org.bukkit.entity.Trident;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;
import org.taltanor.optiX.config.OptiXConfig;
import org.taltanor.optiX.monitoring.LagMonitor;

/**
 * Tracks projectiles far from players while the server is lagging.
 */
public class ProjectileTickManager {
    
    private final JavaPlugin plugin;
    private final OptiXConfig config;
    private final LagMonitor lagMonitor;
    
    private BukkitTask optimizerTask;
    private boolean enabled = true;
    private int tickCounter = 0;
    private boolean isOptimizing = false;
    
    // Radius in blocks to consider "nearby"
    private static final int NEARBY_RADIUS = 24;
    
    // Projectile types considered heavy
    private static final Set<Class<? extends Projectile>> HEAVY_PROJECTILES = 
        ConcurrentHashMap.newKeySet();
    
    // Projectile types considered light
    private static final Set<Class<? extends Projectile>> LIGHT_PROJECTILES = 
        ConcurrentHashMap.newKeySet();
    
    static {
        // Heavy projectiles
        HEAVY_PROJECTILES.add(Arrow.class);
        // Optional types are loaded by name so the class still initialises when the server API
        // lacks them; a missing type throws and is simply left out of the set.
        try {
            HEAVY_PROJECTILES.add((Class<? extends Projectile>) Class.forName("org.bukkit.entity.SpectralArrow"));
        } catch (Exception e) {}
        try {
            HEAVY_PROJECTILES.add((Class<? extends Projectile>) Class.forName("org.bukkit.entity.Trident"));
        } catch (Exception e) {}
        HEAVY_PROJECTILES.add(Fireball.class);
        HEAVY_PROJECTILES.add(SmallFireball.class);
        try {
            HEAVY_PROJECTILES.add((Class<? extends Projectile>) Class.forName("org.bukkit.entity.DragonFireball"));
        } catch (Exception e) {}
        try {
            HEAVY_PROJECTILES.add((Class<? extends Projectile>) Class.forName("org.bukkit.entity.WitherSkull"));
        } catch (Exception e) {}
        
        // Light projectiles
        LIGHT_PROJECTILES.add(Snowball.class);
        LIGHT_PROJECTILES.add(Egg.class);
        try {
            LIGHT_PROJECTILES.add((Class<? extends Projectile>) Class.forName("org.bukkit.entity.EnderPearl"));
        } catch (Exception e) {}
    }
    
    public ProjectileTickManager(JavaPlugin plugin, OptiXConfig config, LagMonitor lagMonitor) {
        this.plugin = plugin;
        this.config = config;
        this.lagMonitor = lagMonitor;
    }
    
    /**
     * Start the projectile tick manager.
     */
    public void start() {
        // A disabled manager schedules nothing; setEnabled(true) is the way back in.
        if (!enabled || optimizerTask != null) return;
        
        // Run projectile optimization at 0.25 second intervals (5 ticks)
        optimizerTask = plugin.getServer().getScheduler().runTaskTimer(
            plugin,
            this::processProjectiles,
            5L,
            5L
        );
        
        plugin.getLogger().info("ProjectileTickManager started");
    }
    
    /**
     * Stop the projectile tick manager.
     */
    public void stop() {
        if (optimizerTask != null) {
            optimizerTask.cancel();
            optimizerTask = null;
        }
        isOptimizing = false;
    }
    
    /**
     * Process projectiles with global limits to prevent main thread stalls.
     */
    private void processProjectiles() {
        // Advances once per run, so with the 5-tick period its parity flips every run and each
        // parity recurs every 10 server ticks.
        tickCounter++;
        
        double mspt = lagMonitor.getMetricsCollector().getCurrentMspt();
        
        // Check if optimization is needed
        if (mspt > config.getMobCapThreshold() && !isOptimizing) {
            // Hysteresis: optimising starts above the mob cap threshold and stops only below 80%
            // of it, e.g. threshold 50 turns on above 50 and off below 40, so MSPT hovering near
            // the threshold does not flip the state every run.
            isOptimizing = true;
        } else if (mspt < config.getMobCapThreshold() * 0.8 && isOptimizing) {
            isOptimizing = false;
        }
        
        if (!isOptimizing) {
            return;
        }
        
        // Check each world
        for (World world : plugin.getServer().getWorlds()) {
            // Only worlds of the NORMAL environment are scanned; nether and end projectiles are
            // never counted.
            if (world.getEnvironment() != World.Environment.NORMAL) {
                continue;
            }
            
            processWorldProjectiles(world);
        }
    }
    
    /**
     * Process projectiles in a single world.
     * Uses bounded iteration to avoid main thread stalls.
     */
    private void processWorldProjectiles(World world) {
        // Get all player positions for distance calculation
        List<int[]> playerPositions = getPlayerPositions(world);
        // With no players there is no reference point, so the whole world is skipped.
        if (playerPositions.isEmpty()) {
            return;
        }
        
        int processed = 0;
        int maxProcess = 30; // Per-world limit to prevent main thread stalls
        
        // Process projectiles with early termination
        for (Entity entity : world.getEntities()) {
            if (!(entity instanceof Projectile)) {
                continue;
            }
            
            // The limit is checked before counting and only distant projectiles count, so nearby
            // ones never stop the scan; at most 30 distant projectiles per world are handled each
            // run.
            if (processed >= maxProcess) {
                break; // Early termination - prevent main thread from being blocked
            }
            
            Location loc = entity.getLocation();
            
            // Check if near any player
            boolean isNearPlayer = isNearAnyPlayer(loc, playerPositions);
            
            if (!isNearPlayer) {
                // Distant projectiles count toward the limit
                processed++;
                
                if (entity instanceof Arrow || entity instanceof SpectralArrow || 
                    entity instanceof Trident) {
                    // Distant arrow-type projectiles are split by run parity.
                    if (tickCounter % 2 != 0) {
                        continue;
                    }
                }
            }
        }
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
            
            // Per-axis square test, not a circle: a projectile 24 blocks off on both X and Z,
            // about 34 blocks in a straight line, still counts as near.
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
