/*
 * Every 10 ticks, while tick time stays high, this finds mobs in each normal world that lie
 * outside a 5x5 chunk square around every player. It passes up to 40 of those mobs per world to
 * skipPathfinding. processMobs uses the same hysteresis as BlockEntityTickScheduler: the flag
 * turns on above the configured threshold and off below 80% of it, and worlds are walked only
 * while it is set. Player chunk positions are gathered once per world and reused for every mob
 * check. The tick counter advances on each run and feeds the parity test inside skipPathfinding.
 */
package org.taltanor.optiX.performance;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;
import org.taltanor.optiX.config.OptiXConfig;
import org.taltanor.optiX.monitoring.LagMonitor;

public class EntityAIOptimizer {
    
    private final JavaPlugin plugin;
    private final OptiXConfig config;
    private final LagMonitor lagMonitor;
    private BukkitTask optimizerTask;
    private boolean enabled = true;
    /**
     * Advanced once per run; with PATHFIND_SKIP_INTERVAL at 2 its parity flips every 10 ticks.
     */
    private int tickCounter = 0;
    private boolean isOptimizing = false;
    
    private static final int AI_CHECK_RADIUS = 32;
    private static final int PATHFIND_SKIP_INTERVAL = 2;
    
    public EntityAIOptimizer(JavaPlugin plugin, OptiXConfig config, LagMonitor lagMonitor) {
        this.plugin = plugin;
        this.config = config;
        this.lagMonitor = lagMonitor;
    }
    
    public void start() {
        if (!enabled || optimizerTask != null) return;
        
        optimizerTask = plugin.getServer().getScheduler().runTaskTimer(
            plugin,
            this::processMobs,
            10,
            10
        );
        
        plugin.getLogger().info("EntityAIOptimizer started");
    }
    
    public void stop() {
        if (optimizerTask != null) {
            optimizerTask.cancel();
            optimizerTask = null;
        }
        // Clearing the flag means that after a restart MSPT must exceed the threshold again before
        // mobs are visited.
        isOptimizing = false;
    }
    
    private void processMobs() {
        tickCounter++;
        
        double mspt = lagMonitor.getMetricsCollector().getCurrentMspt();
        // With a threshold of 50, processing starts above 50 MSPT and ends only below 40.
        if (mspt > config.getMobCapThreshold() && !isOptimizing) {
            isOptimizing = true;
        } else if (mspt < config.getMobCapThreshold() * 0.8 && isOptimizing) {
            isOptimizing = false;
        }
        
        if (!isOptimizing) return;
        
        for (World world : plugin.getServer().getWorlds()) {
            // Only worlds with the NORMAL environment are processed.
            if (world.getEnvironment() != World.Environment.NORMAL) continue;
            
            processWorldMobs(world);
        }
    }
    
    private void processWorldMobs(World world) {
        Map<String, List<int[]>> playerChunks = getPlayerChunks(world);
        
        // An empty map means the world has no players, so its mobs are left alone.
        if (playerChunks.isEmpty()) return;
        
        int processed = 0;
        // The cap counts only far mobs handed to skipPathfinding; nearby mobs never use up the
        // budget.
        int maxProcess = 40;
        
        for (Entity entity : world.getEntities()) {
            // Entities that are not mobs, such as items, are skipped before the cap test, so they
            // never end the loop.
            if (!(entity instanceof Mob)) continue;
            if (processed >= maxProcess) break;
            
            Mob mob = (Mob) entity;
            
            // A mob counts as near when its chunk is within 2 chunks of some player's chunk on
            // both axes.
            if (!isNearAnyPlayer(entity.getLocation(), playerChunks)) {
                processed++;
                
                // An exception from one mob is swallowed, so the remaining mobs in the world are
                // still visited.
                try {
                    skipPathfinding(mob);
                } catch (Exception ignored) {
                }
            }
        }
    }
    
    private Map<String, List<int[]>> getPlayerChunks(World world) {
        Map<String, List<int[]>> playerChunks = new HashMap<>();
        
        for (Player player : world.getPlayers()) {
            Location loc = player.getLocation();
            String worldName = world.getName();
            // Shifting right by 4 rounds down to the chunk coordinate, so block -1 gives chunk -1.
            int cx = loc.getBlockX() >> 4;
            int cz = loc.getBlockZ() >> 4;
            
            playerChunks.computeIfAbsent(worldName, k -> new ArrayList<>()).add(new int[]{cx, cz});
        }
        
        return playerChunks;
    }
    
    private boolean isNearAnyPlayer(Location loc, Map<String, List<int[]>> playerChunks) {
        // The lookup uses the mob's own world name, which matches the key built in getPlayerChunks
        // because both come from the same world.
        String worldName = loc.getWorld().getName();
        List<int[]> chunks = playerChunks.get(worldName);
        if (chunks == null) return false;
        
        int cx = loc.getBlockX() >> 4;
        int cz = loc.getBlockZ() >> 4;
        
        for (int[] chunk : chunks) {
            int dx = Math.abs(cx - chunk[0]);
            int dz = Math.abs(cz - chunk[1]);
            // For a player in chunk (0,0), a mob in chunk (2,-2) is near, while a mob in chunk
            // (3,0) is not.
            if (dx <= 2 && dz <= 2) {
                return true;
            }
        }
        return false;
    }
    
    private void skipPathfinding(Mob mob) throws Exception {
        try {
            AttributeInstance attr = mob.getAttribute(Attribute.GENERIC_FOLLOW_RANGE);
            // Mobs without a follow-range attribute return early.
            if (attr == null) return;
            
            double range = attr.getValue();
            // A follow range above 16 blocks together with an even tick counter returns here;
            // every other case reaches the end of the method.
            if (range > 16 && tickCounter % PATHFIND_SKIP_INTERVAL == 0) {
                return;
            }
        } catch (Exception ignored) {
        }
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
}
