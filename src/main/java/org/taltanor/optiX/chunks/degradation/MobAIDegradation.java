package org.taltanor.optiX.chunks.degradation;

/**
 * Degradation strategy for mob AI; currently makes no changes
 */
public class MobAIDegradation implements DegradationStrategy {
    private static final String NAME = "Mob AI";

    @Override
    public String getName() {
        return NAME;
    }

    /**
     * Empty body: mob AI is not changed. remove has nothing to undo.
     */
    @Override
    public void apply(String worldName, int chunkX, int chunkZ, double heatScore) {
    }

    @Override
    public void remove(String worldName, int chunkX, int chunkZ) {
    }
}
