/*
 * Keeps one chunk's visit times, visit count, block-update count, entity count and last redstone
 * time, and turns them into a 0-100 heat score on demand. Callers feed it through the record and
 * set methods. ChunkHeatMap.recordActivity then stores the object and reads calculateActivityHeat
 * once at that moment, so later updates change the stored heat only when the activity is recorded
 * again.
 */
package org.taltanor.optiX.chunks;

/**
 * Chunk activity metrics for heat calculation
 */
public class ChunkActivity {
    private long firstVisitTime;
    private long lastVisitTime;
    private int visitCount;
    private int blockUpdateCount;
    private int entityCount;
    private boolean hasRedstoneActivity;
    private long redstoneActivityTime;

    public ChunkActivity() {
        this.firstVisitTime = System.currentTimeMillis();
        this.lastVisitTime = this.firstVisitTime;
        // The constructor stamps both visit times but counts no visit, so recordVisit must be
        // called to count one.
        this.visitCount = 0;
        this.blockUpdateCount = 0;
        this.entityCount = 0;
        this.hasRedstoneActivity = false;
        this.redstoneActivityTime = 0;
    }

    public void recordVisit() {
        this.lastVisitTime = System.currentTimeMillis();
        this.visitCount++;
    }

    public long getFirstVisitTime() {
        return firstVisitTime;
    }

    public long getLastVisitTime() {
        return lastVisitTime;
    }

    public int getVisitCount() {
        return visitCount;
    }

    public void recordBlockUpdate() {
        this.blockUpdateCount++;
    }

    public int getBlockUpdateCount() {
        return blockUpdateCount;
    }

    public void setEntityCount(int count) {
        this.entityCount = count;
    }

    public int getEntityCount() {
        return entityCount;
    }

    public void recordRedstoneActivity() {
        this.hasRedstoneActivity = true;
        this.redstoneActivityTime = System.currentTimeMillis();
    }

    /**
     * The flag check matters after resetCounters, which clears the flag but leaves the old
     * timestamp in place.
     */
    public boolean hasRecentRedstoneActivity(long withinMs) {
        if (!hasRedstoneActivity) {
            return false;
        }
        return (System.currentTimeMillis() - redstoneActivityTime) < withinMs;
    }

    public boolean hasRedstoneActivity() {
        return hasRedstoneActivity;
    }

    /**
     * Calculate heat score for this chunk (0-100)
     */
    public double calculateActivityHeat() {
        // Points add by band: a visit 3 s ago gives 30, 50 block updates give 10, 60 entities give
        // 20 and redstone 8 s ago gives 20, for a total of 80.
        double heat = 0;

        // Recency (0-30 points)
        long timeSinceVisit = System.currentTimeMillis() - lastVisitTime;
        if (timeSinceVisit < 5000) { // Within 5 seconds
            heat += 30;
        } else if (timeSinceVisit < 30000) { // Within 30 seconds
            heat += 15;
        }

        // Block activity (0-20 points)
        if (blockUpdateCount > 100) {
            heat += 20;
        } else if (blockUpdateCount > 10) {
            heat += 10;
        }

        // Entity count (0-20 points)
        if (entityCount > 50) {
            heat += 20;
        } else if (entityCount > 10) {
            heat += 10;
        }

        // Redstone activity (0-20 points)
        if (hasRecentRedstoneActivity(10000)) { // Within 10 seconds
            heat += 20;
        }

        return Math.min(heat, 100);
    }

    /**
     * Visit times, visit count and entity count survive a reset.
     */
    public void resetCounters() {
        this.blockUpdateCount = 0;
        this.hasRedstoneActivity = false;
    }
}
