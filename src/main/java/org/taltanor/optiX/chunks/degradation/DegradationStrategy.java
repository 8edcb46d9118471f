package org.taltanor.optiX.chunks.degradation;

/**
 * Represents a degradation strategy for cold chunks
 */
public interface DegradationStrategy {
    /**
     * degrade calls apply only with heat below 50. undoDegrade can call remove at any time.
     */
    String getName();
    void apply(String worldName, int chunkX, int chunkZ, double heatScore);
    void remove(String worldName, int chunkX, int chunkZ);
}
