package org.taltanor.optiX.governor;

import org.taltanor.optiX.config.OptiXConfig;
import org.taltanor.optiX.monitoring.stress.ServerState;

/**
 * Dynamic budget allocator that adjusts workload allocation based on server health.
 * Allocates CPU budget across categories: player-critical, world simulation, and background.
 */
public class BudgetAllocator {
    private final OptiXConfig config;
    
    private int playerCriticalBudget;
    private int worldSimulationBudget;
    private int backgroundBudget;
    
    public BudgetAllocator(OptiXConfig config) {
        this.config = config;
        // Seeds the budgets with the unscaled config values, so the getters return real numbers
        // before the governor's first update.
        updateBudgets(ServerState.HEALTHY);
    }
    
    /**
     * Update budgets based on current server state.
     */
    public void updateBudgets(ServerState state) {
        // Base values are read from config on every call, so config changes take effect at the
        // next update.
        int basePlayerCritical = config.getGovernorPlayerCriticalBudget();
        int baseWorldSimulation = config.getGovernorWorldSimulationBudget();
        int baseBackground = config.getGovernorBackgroundBudget();
        
        // Scale budgets based on state
        switch (state) {
            case CRITICAL -> {
                // Prioritize player-critical, drastically cut background
                playerCriticalBudget = (int)(basePlayerCritical * 1.5);
                worldSimulationBudget = (int)(baseWorldSimulation * 0.3);
                backgroundBudget = (int)(baseBackground * 0.1);
            }
            case STRESSED -> {
                // Moderate priority shift
                playerCriticalBudget = (int)(basePlayerCritical * 1.2);
                worldSimulationBudget = (int)(baseWorldSimulation * 0.6);
                backgroundBudget = (int)(baseBackground * 0.2);
            }
            case WARN -> {
                // Slight adjustments
                playerCriticalBudget = (int)(basePlayerCritical * 1.05);
                worldSimulationBudget = (int)(baseWorldSimulation * 0.95);
                backgroundBudget = (int)(baseBackground * 0.95);
            }
            default -> {
                // Full budgets when healthy
                playerCriticalBudget = basePlayerCritical;
                worldSimulationBudget = baseWorldSimulation;
                backgroundBudget = baseBackground;
            }
        }
    }
    
    public int getPlayerCriticalBudget() {
        return playerCriticalBudget;
    }
    
    public int getWorldSimulationBudget() {
        return worldSimulationBudget;
    }
    
    public int getBackgroundBudget() {
        return backgroundBudget;
    }
    
    /**
     * Get total allocated budget across all categories.
     */
    public int getTotalBudget() {
        // Sums the scaled values, so the total changes with state rather than staying at the sum
        // of the bases.
        return playerCriticalBudget + worldSimulationBudget + backgroundBudget;
    }
}
