/*
 * Builds the list of degradation strategies once from config and runs them over chunks whose heat
 * falls below 50. The list is fixed at construction, so later config changes take effect only in a
 * new manager. Both degrade and undoDegrade call the strategies in the order they were added.
 */
package org.taltanor.optiX.chunks.degradation;

import java.util.ArrayList;
import java.util.List;

import org.taltanor.optiX.config.OptiXConfig;

/**
 * Manages how cold chunks are degraded
 */
public class ChunkDegradationManager {
    private final OptiXConfig config;
    private final List<DegradationStrategy> strategies = new ArrayList<>();

    public ChunkDegradationManager(OptiXConfig config) {
        this.config = config;
        initializeStrategies();
    }

    /**
     * Initialize enabled degradation strategies
     */
    private void initializeStrategies() {
        // Registration order (random ticks, mob AI, block updates, hoppers) is the order in which
        // strategies run and are listed.
        if (config.isDegradationRandomTicksEnabled()) {
            strategies.add(new RandomTickDegradation());
        }
        if (config.isDegradationMobAIEnabled()) {
            strategies.add(new MobAIDegradation());
        }
        if (config.isDegradationBlockUpdatesEnabled()) {
            strategies.add(new BlockUpdateDegradation());
        }
        if (config.isDegradationHoppersEnabled()) {
            strategies.add(new HopperDegradation());
        }
    }

    /**
     * Apply degradation strategies to a chunk
     */
    public void degrade(String worldName, int chunkX, int chunkZ, double heatScore) {
        // The bound is strict: a heat of 49.9 is degraded while 50.0 is left as it is.
        if (heatScore < 50.0) { // Only degrade cold chunks
            for (DegradationStrategy strategy : strategies) {
                strategy.apply(worldName, chunkX, chunkZ, heatScore);
            }
        }
    }

    /**
     * Undo degradation for a chunk
     */
    public void undoDegrade(String worldName, int chunkX, int chunkZ) {
        // Removal runs on every strategy regardless of heat or whether the chunk was ever
        // degraded.
        for (DegradationStrategy strategy : strategies) {
            strategy.remove(worldName, chunkX, chunkZ);
        }
    }

    /**
     * Get list of active strategies
     */
    public List<String> getActiveStrategies() {
        // A new list is built on each call, so callers may change it without affecting the
        // strategies.
        List<String> names = new ArrayList<>();
        for (DegradationStrategy strategy : strategies) {
            names.add(strategy.getName());
        }
        return names;
    }
}
