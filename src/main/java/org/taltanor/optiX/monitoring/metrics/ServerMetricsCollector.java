package org.taltanor.optiX.monitoring.metrics;

import java.util.ArrayDeque;
import java.util.Deque;

import org.bukkit.Bukkit;

/**
 * Samples the server's own TPS and average tick time through the Paper API. Before the first
 * update it reports 20 TPS and 0 MSPT, so nothing throttles during the warm-up.
 */
public class ServerMetricsCollector {
    private static final int SAMPLE_COUNT = 20;

    private final Deque<Double> recentMspt = new ArrayDeque<>();
    private volatile double currentMspt = 0.0;
    private volatile double currentTps = 20.0;

    /**
     * Called from the lag monitor's async timer.
     */
    public synchronized void update() {
        currentTps = Math.min(20.0, Bukkit.getTPS()[0]);
        currentMspt = Bukkit.getAverageTickTime();
        recentMspt.addLast(currentMspt);
        if (recentMspt.size() > SAMPLE_COUNT) {
            recentMspt.removeFirst();
        }
    }

    public double getCurrentMspt() {
        return currentMspt;
    }

    /**
     * Mean of the recent samples; 0 before the first update.
     */
    public synchronized double getAverageMspt() {
        return recentMspt.stream().mapToDouble(Double::doubleValue).average().orElse(0.0);
    }

    public double getCurrentTps() {
        return currentTps;
    }
}
