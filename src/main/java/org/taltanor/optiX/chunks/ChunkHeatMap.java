package org.taltanor.optiX.chunks;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Tracks chunk activity from players, entities, and block updates
 */
public class ChunkHeatMap {
    /**
     * Both maps use "world:x,z" keys. addHeat can put a key here that has no activity entry.
     */
    private final ConcurrentHashMap<String, Double> chunkHeat = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, ChunkActivity> chunkActivity = new ConcurrentHashMap<>();
    /**
     * Fraction of heat removed per applyDecay call; 0.1 turns 50 into 45.
     */
    private final double decayRate;

    public ChunkHeatMap(double decayRate) {
        this.decayRate = decayRate;
    }

    /**
     * Generate a consistent key for a chunk
     */
    private String getChunkKey(String worldName, int x, int z) {
        // ChunkManager builds and splits this same format, so both must change together.
        return worldName + ":" + x + "," + z;
    }

    /**
     * Record activity in a chunk
     */
    public void recordActivity(String worldName, int x, int z, ChunkActivity activity) {
        String key = getChunkKey(worldName, x, z);
        // Replaces any earlier activity for the chunk and recomputes its heat at once.
        chunkActivity.put(key, activity);
        updateHeat(key);
    }

    /**
     * Get activity metrics for a chunk
     */
    public ChunkActivity getActivity(String worldName, int x, int z) {
        String key = getChunkKey(worldName, x, z);
        return chunkActivity.get(key);
    }

    /**
     * Calculate and update heat score for a chunk
     */
    private void updateHeat(String key) {
        ChunkActivity activity = chunkActivity.get(key);
        if (activity != null) {
            double activityHeat = activity.calculateActivityHeat();
            chunkHeat.put(key, activityHeat);
        }
    }

    /**
     * Get current heat score for a chunk
     */
    public double getHeat(String worldName, int x, int z) {
        String key = getChunkKey(worldName, x, z);
        return chunkHeat.getOrDefault(key, 0.0);
    }

    /**
     * Apply decay to all chunk heat scores
     */
    public void applyDecay() {
        // ConcurrentHashMap allows removal during this loop; its iterator does not throw.
        for (var entry : chunkHeat.entrySet()) {
            double newHeat = entry.getValue() * (1.0 - decayRate);
            // Below 0.1 the chunk leaves both maps and no longer counts toward
            // getTrackedChunkCount.
            if (newHeat < 0.1) {
                chunkHeat.remove(entry.getKey());
                chunkActivity.remove(entry.getKey());
            } else {
                entry.setValue(newHeat);
            }
        }
    }

    /**
     * Manually adjust heat for a chunk
     */
    public void addHeat(String worldName, int x, int z, double amount) {
        String key = getChunkKey(worldName, x, z);
        double currentHeat = chunkHeat.getOrDefault(key, 0.0);
        // Only the upper bound of 100 is applied to the sum.
        chunkHeat.put(key, Math.min(currentHeat + amount, 100));
    }

    /**
     * Get all chunks sorted by heat (hottest first)
     */
    public Map<String, Double> getChunksByHeat() {
        // A new LinkedHashMap keeps the sorted order, hottest first.
        return chunkHeat.entrySet().stream()
            .sorted((a, b) -> Double.compare(b.getValue(), a.getValue()))
            .collect(LinkedHashMap::new, (m, e) -> m.put(e.getKey(), e.getValue()), Map::putAll);
    }

    /**
     * Get count of tracked chunks
     */
    public int getTrackedChunkCount() {
        return chunkHeat.size();
    }

    /**
     * Clear all data
     */
    public void clear() {
        chunkHeat.clear();
        chunkActivity.clear();
    }
}
