/*
 * Hopper strategy that ChunkDegradationManager adds when hopper degradation is enabled in config,
 * contributing its name to getActiveStrategies.
 */
package org.taltanor.optiX.chunks.degradation;

/**
 * Degradation strategy for hoppers; currently makes no changes
 */
public class HopperDegradation implements DegradationStrategy {
    private static final String NAME = "Hoppers";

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
