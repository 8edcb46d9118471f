package org.taltanor.optiX.governor;

import org.taltanor.optiX.config.OptiXConfig;
import org.taltanor.optiX.monitoring.stress.ServerState;

/**
 * Adaptive throttler that adjusts processing load based on stress state.
 * Progressively reduces workload as lag increases.
 */
public class AdaptiveThrottler {
    private final OptiXConfig config;
    
    /**
     * Each value is a multiplier where 1.0 means the category runs in full and lower values mean
     * more of it is shed. All four are rewritten together on every updateThrottles call.
     */
    private double mobAIThrottle = 1.0; // 1.0 = no throttling, 0.0 = full throttle
    private double randomTickThrottle = 1.0;
    private double redstoneThrottle = 1.0;
    private double hopperThrottle = 1.0;
    
    public AdaptiveThrottler(OptiXConfig config) {
        this.config = config;
    }
    
    /**
     * Update throttle levels based on current MSPT and server state.
     * Implements progressive shedding with smooth scaling per workload category.
     */
    public void updateThrottles(double currentMspt, ServerState state) {
        double targetMspt = config.getTargetMspt();
        // Ratio of measured to target MSPT, capped at 2.0. For example, 75 ms against a 50 ms
        // target gives 1.5, and 150 ms gives 2.0.
        double stressLevel = Math.min(currentMspt / targetMspt, 2.0); // Cap at 2x target
        
        // Progressive throttling based on MSPT with smooth scaling
        switch (state) {
            case CRITICAL -> {
                // Aggressive throttling
                mobAIThrottle = Math.max(0.2, 1.0 / stressLevel);
                // At the 2.0 cap the four results are 0.5, 0.25, 0.4 and 0.3.
                randomTickThrottle = Math.max(0.1, 0.5 / stressLevel);
                redstoneThrottle = Math.max(0.3, 0.8 / stressLevel);
                hopperThrottle = Math.max(0.2, 0.6 / stressLevel);
            }
            case STRESSED -> {
                // Moderate throttling, never lighter than WARN's values
                mobAIThrottle = Math.min(0.95, Math.max(0.3, 1.0 / (stressLevel * 0.7)));
                // At stress 2.0 the divisor is 1.4, which gives mob AI about 0.71 and random ticks
                // about 0.57.
                randomTickThrottle = Math.min(0.95, Math.max(0.2, 0.8 / (stressLevel * 0.7)));
                redstoneThrottle = Math.min(0.98, Math.max(0.4, 0.9 / (stressLevel * 0.7)));
                hopperThrottle = Math.min(0.98, Math.max(0.3, 0.8 / (stressLevel * 0.7)));
            }
            case WARN -> {
                // Light throttling
                mobAIThrottle = 0.95;
                randomTickThrottle = 0.95;
                redstoneThrottle = 0.98;
                hopperThrottle = 0.98;
            }
            default -> {
                // No throttling in healthy state
                mobAIThrottle = 1.0;
                randomTickThrottle = 1.0;
                redstoneThrottle = 1.0;
                hopperThrottle = 1.0;
            }
        }
    }
    
    public double getMobAIThrottle() {
        return mobAIThrottle;
    }
    
    public double getRandomTickThrottle() {
        return randomTickThrottle;
    }
    
    public double getRedstoneThrottle() {
        return redstoneThrottle;
    }
    
    public double getHopperThrottle() {
        return hopperThrottle;
    }
    
    /**
     * Check if any throttling is currently active.
     */
    public boolean isThrottling() {
        // True in every state except the default branch, because even WARN sets values below 1.0.
        return mobAIThrottle < 1.0 || randomTickThrottle < 1.0 || 
               redstoneThrottle < 1.0 || hopperThrottle < 1.0;
    }
}
