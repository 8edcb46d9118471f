/*
 * Random-tick strategy that ChunkDegradationManager adds first when random-tick degradation is
 * enabled in config, contributing its name to getActiveStrategies.
 */
package org.taltanor.optiX.chunks.degradation;

/**
 * Degradation strategy for random ticks; currently makes no changes
 */
public class RandomTickDegradation implements DegradationStrategy {
    private static final String NAME = "Random Ticks";

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public void apply(String worldName, int chunkX, int chunkZ, double heatScore) {
    }

    @Override
    public void remove(String worldName, int chunkX, int chunkZ) {
    }
}
