/*
 * Measures garbage-collection activity by summing cumulative collection time and count over every
 * JVM collector bean. Each update compares those sums with the previous sample to get per-interval
 * figures.
 */
package org.taltanor.optiX.monitoring.metrics;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.util.List;

public class GCMonitor {
    private long lastTotalGcTime = 0;
    private long lastTotalGcCount = 0;
    private long lastGcPauseDuration = 0;
    private int gcPauseCount = 0;

    public void update() {
        long currentTotalTime = 0;
        long currentTotalCount = 0;

        List<GarbageCollectorMXBean> gcBeans = ManagementFactory.getGarbageCollectorMXBeans();
        for (GarbageCollectorMXBean bean : gcBeans) {
            currentTotalTime += bean.getCollectionTime();
            currentTotalCount += bean.getCollectionCount();
        }

        // The first call compares against zero, so its difference covers every collection since
        // the JVM started.
        long pauseDuration = currentTotalTime - lastTotalGcTime;
        long pauseCount = currentTotalCount - lastTotalGcCount;

        // An interval with no collections keeps the previous values, so the getters report the
        // latest interval that had collections, not the most recent one.
        if (pauseCount > 0) {
            lastGcPauseDuration = pauseDuration;
            gcPauseCount = (int) pauseCount;
        }

        lastTotalGcTime = currentTotalTime;
        lastTotalGcCount = currentTotalCount;
    }

    public long getLastGcPauseDuration() {
        return lastGcPauseDuration;
    }

    public int getGcPauseCount() {
        return gcPauseCount;
    }

    public boolean isMemoryPressure() {
        // Collection time is in milliseconds, so this is true for three or more collections in
        // that interval or more than 100 ms spent collecting.
        return gcPauseCount > 2 || lastGcPauseDuration > 100;
    }
}
