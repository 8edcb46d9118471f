/*
 * Watches heap usage from the server thread and acts when it runs high: it logs a throttled
 * warning, asks the JVM for a collection, and unloads empty chunks far from spawn and from
 * players. start schedules checkMemory every 100 ticks. checkMemory reads the heap through the
 * platform MemoryMXBean and calls handleHighMemory above the configured percentage, which may call
 * hintGC and forceChunkCleanup. hintGC and the asynchronous task it schedules share the
 * gcRequested flag, so a new hint is skipped while an earlier one is still pending. getStats and
 * MemoryStats give a snapshot for display.
 */
package org.taltanor.optiX.performance;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.util.concurrent.atomic.AtomicBoolean;

import org.bukkit.Chunk;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;
import org.taltanor.optiX.config.OptiXConfig;
import org.taltanor.optiX.monitoring.LagMonitor;

/**
 * Heap memory management with GC hints.
 */
public class MemoryManager {

    private final JavaPlugin plugin;
    private final OptiXConfig config;
    private final LagMonitor lagMonitor;
    private final MemoryMXBean memoryBean;

    /**
     * Non-null only while the check timer is scheduled; start uses it to avoid a second timer, and
     * stop clears it.
     */
    private BukkitTask monitorTask;
    private boolean enabled = true;
    /**
     * True from the moment a hint is scheduled until its async task finishes, including when that
     * task is interrupted.
     */
    private final AtomicBoolean gcRequested = new AtomicBoolean(false);
    /**
     * Time in milliseconds of the last logged high-memory warning; starting at 0 lets the first
     * warning through at once.
     */
    private long lastGCWarn = 0;

    public MemoryManager(JavaPlugin plugin, OptiXConfig config, LagMonitor lagMonitor) {
        this.plugin = plugin;
        this.config = config;
        this.lagMonitor = lagMonitor;
        this.memoryBean = ManagementFactory.getMemoryMXBean();
    }

    public void start() {
        // Guarding on monitorTask keeps repeated start calls, for example from setEnabled(true),
        // from scheduling more than one timer.
        if (!enabled || !config.isMemoryManagementEnabled() || monitorTask != null) return;

        // 100 ticks is 5 seconds at the normal 20 ticks per second, used both as the first delay
        // and as the period; the check runs on the main server thread.
        monitorTask = plugin.getServer().getScheduler().runTaskTimer(
                plugin, this::checkMemory, 100L, 100L); // Every 5 seconds

        plugin.getLogger().info("MemoryManager started");
    }

    public void stop() {
        if (monitorTask != null) {
            monitorTask.cancel();
            // Clearing the field lets a later start schedule a fresh timer.
            monitorTask = null;
        }
    }

    // ══ Memory Check ══════════════════════════════════════════════
    private void checkMemory() {
        // The config flag is read on each run, so turning it off in config pauses the checks
        // without cancelling the timer.
        if (!config.isMemoryManagementEnabled()) return;

        MemoryUsage heap = memoryBean.getHeapMemoryUsage();
        long used = heap.getUsed();
        long max = heap.getMax();

        // MemoryUsage reports -1 for max when the limit is undefined; returning here avoids a
        // negative or meaningless percentage.
        if (max <= 0) return; // Max heap undefined

        // Example: 3 GiB used of a 4 GiB max gives 75.0; with a threshold of 80 handleHighMemory
        // is not called, but the 70 percent check below can still fire.
        double usedPercent = (double) used / max * 100.0;
        int threshold = config.getMemoryThreshold();

        if (usedPercent > threshold) {
            handleHighMemory(usedPercent, threshold);
        }

        // Also check if MSPT is high due to memory pressure
        double mspt = lagMonitor.getMetricsCollector().getCurrentMspt();
        // This trigger does not depend on the configured threshold: above 25 MSPT and 70% heap a
        // hint is sent, if hints are on, even when handleHighMemory was not called.
        if (config.shouldHintGC() && mspt > 25.0 && usedPercent > 70) {
            hintGC();
        }
    }

    /**
     * Called only when usedPercent is above the threshold. Chunk cleanup starts ten points higher:
     * with a threshold of 85, a reading of 96 warns, hints and unloads chunks, while 90 only warns
     * and hints.
     */
    private void handleHighMemory(double usedPercent, int threshold) {
        long now = System.currentTimeMillis();
        // Warnings are limited to one per 30 seconds while the check runs every 5, so a sustained
        // high reading logs about one line per six runs.
        if (now - lastGCWarn > 30_000) {
            plugin.getLogger().warning(
                    String.format("Memory usage high: %.1f%% / %d%%", usedPercent, threshold));
            lastGCWarn = now;
        }

        if (config.shouldHintGC() && !gcRequested.get()) {
            hintGC();
        }

        // If very high, clear chunks
        if (usedPercent > threshold + 10) {
            // Aggressive cleanup: unload empty chunks away from spawn and players
            forceChunkCleanup();
        }
    }

    // ══ GC Hint ═══════════════════════════════════════════════════
    /**
     * Hint the GC to run (non-blocking). The GC cannot be forced, only suggested.
     */
    public void hintGC() {
        // While a scheduled hint has not finished, further calls return at once.
        if (gcRequested.get()) return;

        // The flag is set before scheduling, so the next check five seconds later sees it even if
        // the async task has not started yet.
        gcRequested.set(true);
        // System.gc runs on a scheduler worker thread, so the server thread does not wait for it.
        plugin.getServer().getScheduler().runTaskAsynchronously(
                plugin,
                () -> {
                    try {
                        // Suggest GC - JVM may honor it
                        System.gc();
                        // Small sleep to allow GC to start
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        // Returning from the catch still runs the finally block, so an interrupted
                        // task also clears the flag.
                        return;
                    } finally {
                        gcRequested.set(false);
                    }
                });
    }

    // ══ Chunk Cleanup ═════════════════════════════════════════════
    private void forceChunkCleanup() {
        // Walks every loaded chunk of every world on the server thread. A chunk is unloaded only
        // if it has no entities and no tile entities, lies more than 128 blocks from spawn on X or
        // Z, and has no player within 128 blocks.
        for (World world : plugin.getServer().getWorlds()) {
            for (Chunk chunk : world.getLoadedChunks()) {
                // Only unload chunks with no entities/tile entities
                if (chunk.getEntities().length == 0 && chunk.getTileEntities().length == 0) {
                    // chunk.getX() << 4 is the lowest block X of the chunk; for chunk 10 that is
                    // 160, so with spawn at X 0 distX is 160 and passes the 128 limit on that axis
                    // alone.
                    int distX = Math.abs((chunk.getX() << 4) - world.getSpawnLocation().getBlockX());
                    int distZ = Math.abs((chunk.getZ() << 4) - world.getSpawnLocation().getBlockZ());

                    // Only unload chunks far from spawn (>128 blocks)
                    if (distX > 128 || distZ > 128) {
                        // Check if any player is nearby
                        boolean hasPlayers = false;
                        for (Player p : world.getPlayers()) {
                            // 16384 is 128 squared, so any player within 128 blocks in 3D of the
                            // chunk's corner block at height 64 keeps the chunk loaded.
                            if (p.getLocation()
                                            .distanceSquared(
                                                    chunk.getBlock(0, 64, 0).getLocation())
                                    < 16384) {
                                hasPlayers = true;
                                break;
                            }
                        }
                        if (!hasPlayers) {
                            // The true argument saves the chunk's changes before unloading it.
                            chunk.unload(true);
                        }
                    }
                }
            }
        }
    }

    // ══ Accessors ═════════════════════════════════════════════════
    public MemoryStats getStats() {
        // Both readings come from the same MXBean at call time; heapUsedPercent uses the same
        // used-over-max formula as checkMemory.
        MemoryUsage heap = memoryBean.getHeapMemoryUsage();
        MemoryUsage nonHeap = memoryBean.getNonHeapMemoryUsage();

        return new MemoryStats(
                heap.getUsed(),
                heap.getCommitted(),
                heap.getMax(),
                nonHeap.getUsed(),
                nonHeap.getMax(),
                (double) heap.getUsed() / heap.getMax() * 100.0);
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Enabling starts the timer only if the config also allows it; otherwise, or when disabling,
     * any running timer is cancelled.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        if (enabled && config.isMemoryManagementEnabled()) {
            start();
        } else {
            stop();
        }
    }

    // ══ Memory Stats ══════════════════════════════════════════════
    public record MemoryStats(
            long heapUsed,
            long heapCommitted,
            long heapMax,
            long nonHeapUsed,
            long nonHeapMax,
            double heapUsedPercent) {
        /**
         * Example: 1.5 GiB used of 4 GiB gives heapUsedPercent 37.5 and the text "Heap: 37.5%
         * (1.50GB/4.00GB)".
         */
        public String getFormatted() {
            return String.format(
                    "Heap: %.1f%% (%s/%s)",
                    heapUsedPercent, formatBytes(heapUsed), formatBytes(heapMax));
        }

        /**
         * Picks the largest unit the value reaches, dividing by powers of 1024; 1536 gives
         * "1.5KB".
         */
        private static String formatBytes(long bytes) {
            if (bytes < 1024) return bytes + "B";
            if (bytes < 1024 * 1024) return String.format("%.1fKB", bytes / 1024.0);
            if (bytes < 1024 * 1024 * 1024)
                return String.format("%.1fMB", bytes / (1024.0 * 1024.0));
            return String.format("%.2fGB", bytes / (1024.0 * 1024.0 * 1024.0));
        }
    }
}
