/*
 * Every 10 ticks, while tick time is at or above the configured threshold, this removes dropped
 * item entities that lie outside every player's view square. In each normal world it removes at
 * most 50 items per run. processWorldItems builds one region per player from the player's block
 * position and client view distance, then tests each item entity against those regions. Worlds
 * without players are skipped entirely, so their items are never removed here.
 */
package org.taltanor.optiX.performance;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;
import org.taltanor.optiX.config.OptiXConfig;
import org.taltanor.optiX.monitoring.LagMonitor;

public class ItemEntityOptimizer {
    
    private final JavaPlugin plugin;
    private final OptiXConfig config;
    private final LagMonitor lagMonitor;
    private BukkitTask optimizerTask;
    private boolean enabled = true;
    private int tickCounter = 0;
    
    private static final int DESPAWN_DISTANCE = 48;
    private static final int NEARBY_DISTANCE = 16;
    
    public ItemEntityOptimizer(JavaPlugin plugin, OptiXConfig config, LagMonitor lagMonitor) {
        this.plugin = plugin;
        this.config = config;
        this.lagMonitor = lagMonitor;
    }
    
    public void start() {
        if (!enabled || optimizerTask != null) return;
        
        optimizerTask = plugin.getServer().getScheduler().runTaskTimer(
            plugin,
            this::processItems,
            10,
            10
        );
        
        plugin.getLogger().info("ItemEntityOptimizer started");
    }
    
    public void stop() {
        if (optimizerTask != null) {
            optimizerTask.cancel();
            optimizerTask = null;
        }
    }
    
    private void processItems() {
        tickCounter++;
        
        double mspt = lagMonitor.getMetricsCollector().getCurrentMspt();
        // Items are removed only when MSPT is at or above the threshold, the reverse of
        // HopperBatcher's gate.
        if (mspt < config.getMobCapThreshold()) {
            return;
        }
        
        for (World world : plugin.getServer().getWorlds()) {
            if (world.getEnvironment() != World.Environment.NORMAL) continue;
            
            processWorldItems(world);
        }
    }
    
    private void processWorldItems(World world) {
        List<PlayerRegion> playerRegions = getPlayerRegions(world);
        
        // With no players there are no regions, and returning here leaves every item in the world
        // untouched.
        if (playerRegions.isEmpty()) return;
        
        int processed = 0;
        // The limit counts removals only; items near players do not use it up, so the whole entity
        // list can be scanned when few items are far away.
        int maxProcess = 50;
        
        for (Entity entity : world.getEntities()) {
            if (!(entity instanceof Item)) continue;
            if (processed >= maxProcess) break;
            
            Location loc = entity.getLocation();
            
            boolean nearPlayer = isNearAnyPlayer(loc, playerRegions);
            
            if (!nearPlayer) {
                // Removing the entity deletes the item stack it carries.
                entity.remove();
                processed++;
            }
        }
    }
    
    private List<PlayerRegion> getPlayerRegions(World world) {
        List<PlayerRegion> regions = new ArrayList<>();
        
        for (Player player : world.getPlayers()) {
            Location loc = player.getLocation();
            // The radius is the view distance in chunks times 16 blocks, so a view distance of 10
            // keeps items within 160 blocks of the player on each axis.
            regions.add(new PlayerRegion(
                loc.getBlockX(),
                loc.getBlockZ(),
                player.getClientViewDistance() * 16
            ));
        }
        
        return regions;
    }
    
    private boolean isNearAnyPlayer(Location loc, List<PlayerRegion> regions) {
        int x = loc.getBlockX();
        int z = loc.getBlockZ();
        
        for (PlayerRegion region : regions) {
            int dx = Math.abs(x - region.x);
            int dz = Math.abs(z - region.z);
            
            // With a radius of 160, an item 150 blocks east and 170 blocks north of a player fails
            // on z and is treated as far.
            if (dx <= region.radius && dz <= region.radius) {
                return true;
            }
        }
        
        return false;
    }
    
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        if (enabled) start();
        else stop();
    }
    
    public boolean isEnabled() {
        return enabled;
    }
    
    /**
     * Holds a player's block x and z and the half-width in blocks of the square around that
     * player.
     */
    private static class PlayerRegion {
        final int x, z, radius;
        
        PlayerRegion(int x, int z, int radius) {
            this.x = x;
            this.z = z;
            this.radius = radius;
        }
    }
}
