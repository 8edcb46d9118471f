/*
 * Block-update strategy that ChunkDegradationManager adds when block-update degradation is enabled
 * in config, contributing its name to getActiveStrategies.
 */
package org.taltanor.optiX.chunks.degradation;

/**
 * Degradation strategy for block updates; currently makes no changes
 */
public class BlockUpdateDegradation implements DegradationStrategy {
    private static final String NAME = "Block Updates";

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
