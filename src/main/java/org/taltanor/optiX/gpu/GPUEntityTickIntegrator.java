/*
 * Hands the mobs of crowded chunks with no players to a GPUMobProcessor while the server is
 * lagging. Construction tries to build the processor once; start schedules a timer only when
 * enabled, available and not already running, and stop cancels the timer and closes the processor.
 * Each timer run checks MSPT, gathers up to 512 live mobs and passes them with a function that
 * scores each entity.
 */
package org.taltanor.optiX.gpu;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Chunk;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;
import org.taltanor.optiX.config.OptiXConfig;
import org.taltanor.optiX.monitoring.LagMonitor;

public class GPUEntityTickIntegrator {

    private final JavaPlugin plugin;
    private final OptiXConfig config;
    private final LagMonitor lagMonitor;
    private GPUMobProcessor gpuProcessor;
    private BukkitTask processTask;
    /**
     * Set by initGPU; false once building the processor throws, which makes start return early.
     */
    private boolean available = false;
    private boolean enabled = true;

    public GPUEntityTickIntegrator(JavaPlugin plugin, OptiXConfig config, LagMonitor lagMonitor) {
        this.plugin = plugin;
        this.config = config;
        this.lagMonitor = lagMonitor;

        initGPU();
    }

    private void initGPU() {
        try {
            // A failure here is logged and leaves the integrator unavailable instead of failing
            // its constructor.
            gpuProcessor = new GPUMobProcessor(256);
            available = true;
            plugin.getLogger().info("GPU acceleration initialized successfully");
        } catch (Exception e) {
            plugin.getLogger().warning("GPU acceleration not available: " + e.getMessage());
            available = false;
        }
    }

    public void start() {
        if (!enabled || !available || processTask != null) return;
        // A processor closed by stop() is built again; if that fails, available turns false.
        if (gpuProcessor == null) initGPU();
        if (!available) return;

        // Runs on the main thread every 100 ticks after a 100-tick delay, about every five seconds
        // at 20 TPS.
        processTask = plugin.getServer().getScheduler().runTaskTimer(plugin, this::processTick, 100L, 100L);
        plugin.getLogger().info("GPUEntityTickIntegrator started");
    }

    public void stop() {
        if (processTask != null) {
            processTask.cancel();
            processTask = null;
        }
        if (gpuProcessor != null) {
            // Close errors are ignored so the reference is still cleared, letting a later start
            // rebuild the processor.
            try { gpuProcessor.close(); } catch (Exception ignored) {}
            gpuProcessor = null;
        }
    }

    private void processTick() {
        double mspt = lagMonitor.getMetricsCollector().getCurrentMspt();
        // Does nothing unless current MSPT is at least 30; 29.9 returns early, 30.0 goes on to
        // scan.
        if (mspt < 30) return;

        List<Entity> candidates = new ArrayList<>();
        for (World world : plugin.getServer().getWorlds()) {
            // Only worlds with the NORMAL environment are scanned.
            if (world.getEnvironment() != World.Environment.NORMAL) continue;
            for (Chunk chunk : world.getLoadedChunks()) {
                // Chunks with fewer than 20 entities of any kind are skipped first, then chunks
                // holding any player.
                if (chunk.getEntities().length < 20) continue;
                boolean hasPlayers = false;
                for (Entity e : chunk.getEntities()) {
                    if (e instanceof Player) {
                        hasPlayers = true;
                        break;
                    }
                }
                if (hasPlayers) continue;
                for (Entity e : chunk.getEntities()) {
                    if (e instanceof Mob && !e.isDead()) {
                        // The 512 cap is checked per mob, so scanning continues past it but
                        // nothing more is added.
                        if (candidates.size() < 512) candidates.add(e);
                    }
                }
            }
        }

        // Also returns when stop has closed the processor.
        if (candidates.isEmpty() || gpuProcessor == null) return;

        try {
            // 2 for low-health mobs, 1 for other mobs, 0 for anything else
            gpuProcessor.process(candidates, entity -> {
                if (entity instanceof Mob) {
                    try {
                        double health = ((LivingEntity) entity).getHealth();
                        // If reading health throws, the mob falls through to a score of 1.
                        if (health < 4) return 2;
                    } catch (Exception e) {
                    }
                    return 1;
                }
                return 0;
            });
        } catch (Exception e) {
            // Processing errors are logged and the timer keeps running.
            plugin.getLogger().warning("GPU processing error: " + e.getMessage());
        }
    }

    public boolean isAvailable() {
        return available;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        // Enabling starts only when the processor was available, and start itself refuses a second
        // timer; disabling always stops and closes the processor.
        this.enabled = enabled;
        if (enabled && available) {
            start();
        } else {
            stop();
        }
    }
}
