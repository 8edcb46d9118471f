/*
 * Runs a repeating asynchronous scheduler task that samples server tick metrics and
 * garbage-collection counters once a warm-up period has passed. Each run then hands off to the
 * main thread, which counts entities, turns the current MSPT into a stress state and logs a
 * warning when that state is stressed or critical. start and stop toggle the running flag and own
 * the one repeating task. The collector objects are created once and shared through getters, so
 * other components read the values from the latest run.
 */
package org.taltanor.optiX.monitoring;

import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;
import org.taltanor.optiX.config.OptiXConfig;
import org.taltanor.optiX.monitoring.metrics.GCMonitor;
import org.taltanor.optiX.monitoring.metrics.ServerMetricsCollector;
import org.taltanor.optiX.monitoring.metrics.TileEntityTracker;
import org.taltanor.optiX.monitoring.stress.ServerState;
import org.taltanor.optiX.monitoring.stress.StressPredictor;

public class LagMonitor {
    private final JavaPlugin plugin;

    private final OptiXConfig config;
    private final ServerMetricsCollector metricsCollector;
    private final GCMonitor gcMonitor;
    private final TileEntityTracker tileEntityTracker;
    private final StressPredictor stressPredictor;

    private BukkitTask monitoringTask;
    private boolean running = false;

    /**
     * Set again on each start, so the warm-up window and getElapsedSeconds count from the latest
     * start; before any start it is 0, and getElapsedSeconds then returns seconds since the epoch.
     */
    private long startTime = 0;

    public LagMonitor(JavaPlugin plugin, OptiXConfig config) {
        this.plugin = plugin;
        this.config = config;

        this.metricsCollector = new ServerMetricsCollector();
        this.gcMonitor = new GCMonitor();
        this.tileEntityTracker = new TileEntityTracker();

        // Set the plugin reference for thread safety
        this.tileEntityTracker.setPlugin(plugin);

        this.stressPredictor = new StressPredictor(config);
    }

    public void start() {
        // A second start while running returns here, so only one timer task exists at a time.
        if (running) return;

        running = true;
        startTime = System.currentTimeMillis();

        // The interval is in ticks and is used as the timer period; the first run fires with no
        // delay but is skipped while still inside the warm-up.
        int updateInterval = config.getMetricsUpdateInterval();

        monitoringTask = plugin.getServer().getScheduler().runTaskTimerAsynchronously(plugin, () -> {
            // The flag is read on every run, so disabling in config pauses sampling while the task
            // itself keeps being scheduled.
            if (!config.isEnabled()) return;

            long elapsedSeconds = (System.currentTimeMillis() - startTime) / 1000;
            // Integer division truncates, so with a 30 second warm-up a run at 29999 ms gives 29
            // and is still skipped.
            if (elapsedSeconds < config.getWarmupSeconds()) {
                return;
            }

            // Update asynchronously which is safe for TPS monitoring
            metricsCollector.update();
            gcMonitor.update();

            // Move Bukkit entity access to main thread
            plugin.getServer().getScheduler().runTask(plugin, () -> {
                // Update tile entity tracker on the main thread
                tileEntityTracker.update();

                // Get metrics and update stress predictor on the main thread
                double currentMspt = metricsCollector.getCurrentMspt();
                // Stress is classified from MSPT alone, read on the main thread from the collector
                // that the asynchronous run just updated; each timer run queues exactly one such
                // main-thread task.
                stressPredictor.updateState(currentMspt);

                // Log a warning when the server is stressed or critical
                logMetrics();
            });
        }, 0L, updateInterval);

        plugin.getLogger().info("LagMonitor started with update interval: " + updateInterval + " ticks");
    }

    public void stop() {
        if (!running) return;

        running = false;

        // Cancelling stops future timer runs, but a main-thread task already queued by the last
        // run can still execute after stop.
        if (monitoringTask != null) {
            monitoringTask.cancel();
            monitoringTask = null;
        }

        plugin.getLogger().info("LagMonitor stopped");
    }

    private void update() {
        if (!config.isEnabled()) return;

        long elapsedSeconds = (System.currentTimeMillis() - startTime) / 1000;
        if (elapsedSeconds < config.getWarmupSeconds()) {
            return;
        }

        metricsCollector.update();
        gcMonitor.update();
    }

    private void logMetrics() {
        ServerState state = stressPredictor.getCurrentState();
        double mspt = metricsCollector.getCurrentMspt();
        double tps = metricsCollector.getCurrentTps();

        // HEALTHY and WARN produce no log line; the entity figure is entities rather than tile
        // entities, and GC is the collection count of the latest interval that had collections.
        if (state == ServerState.CRITICAL || state == ServerState.STRESSED) {
            plugin.getLogger().warning(String.format(
                    "Server stress: %s [MSPT: %.2f, TPS: %.2f, Entities: %d, GC: %d]",
                    state.getColoredName(), mspt, tps,
                    tileEntityTracker.getTotalEntityCount(),
                    gcMonitor.getGcPauseCount()
            ));
        }
    }

    public ServerMetricsCollector getMetricsCollector() {
        return metricsCollector;
    }

    public GCMonitor getGcMonitor() {
        return gcMonitor;
    }

    public TileEntityTracker getTileEntityTracker() {
        return tileEntityTracker;
    }

    public StressPredictor getStressPredictor() {
        return stressPredictor;
    }

    public ServerState getCurrentState() {
        return stressPredictor.getCurrentState();
    }

    public boolean isRunning() {
        return running;
    }

    public long getElapsedSeconds() {
        return (System.currentTimeMillis() - startTime) / 1000;
    }

    public double getRecentTPS() {
        return metricsCollector.getCurrentTps();
    }
}
