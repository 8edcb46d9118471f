package org.taltanor.optiX.governor;

import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;
import org.taltanor.optiX.config.OptiXConfig;
import org.taltanor.optiX.monitoring.LagMonitor;
import org.taltanor.optiX.monitoring.stress.ServerState;

/**
 * TickGovernor is the central brain that coordinates all load-shedding operations.
 * It runs on a main-thread tick runner, observes server state,
 * updates budgets and decides what to throttle.
 */
public class TickGovernor {
    private final JavaPlugin plugin;
    private final OptiXConfig config;
    private final LagMonitor lagMonitor;
    private final BudgetAllocator budgetAllocator;
    private final AdaptiveThrottler throttler;
    private final GovernorState state;
    
    private BukkitTask governorTask;
    /**
     * Counts ticks since the governor last acted. It is reset only when it acts.
     */
    private int reactionCounter = 0;
    private boolean running = false;
    
    public TickGovernor(JavaPlugin plugin, OptiXConfig config, LagMonitor lagMonitor) {
        this.plugin  = plugin;
        this.config  = config;
        this.lagMonitor = lagMonitor;
        this.budgetAllocator = new BudgetAllocator(config);
        this.throttler = new AdaptiveThrottler(config);
        this.state   = new GovernorState();
    }
    
    /**
     * Start the governor tick runner on the main thread.
     */
    public void start() {
        // When the governor is disabled, running stays false, so stop() also does nothing.
        if (running || !config.isGovernorEnabled()) return;
        running = true;
        
        // Run on the main thread since Minecraft operations must be synchronous
        governorTask = plugin.getServer().getScheduler().runTaskTimer(
            plugin,
            this::governorTick,
            0L,
            1L
        );
        
        plugin.getLogger().info("TickGovernor started");
    }
    
    /**
     * Stop the governor tick runner.
     */
    public void stop() {
        if (!running) return;
        // The flag is cleared first so a later start() can schedule a fresh task.
        running = false;
        
        if (governorTask != null) {
            governorTask.cancel();
            governorTask = null;
        }
        
        plugin.getLogger().info("TickGovernor stopped");
    }
    
    /**
     * The main governor tick method executed every tick.
     * Observes state, decides throttle actions, and logs decisions.
     */
    private void governorTick() {
        // While paused the counter does not advance, and the budgets and throttles keep their last
        // computed values.
        if (state.isPaused()) return;
        
        // Increment reaction counter
        reactionCounter++;
        
        // Only act every N ticks based on reaction speed
        if (reactionCounter >= config.getGovernorReactionSpeed()) {
            reactionCounter = 0;
            
            // Observe current server state
            ServerState currentState = lagMonitor.getCurrentState();
            // State and MSPT are read in the same cycle so both updates below see a consistent
            // snapshot.
            double currentMspt = lagMonitor.getMetricsCollector().getCurrentMspt();
            
            // Update budget allocator based on state
            budgetAllocator.updateBudgets(currentState);
            
            // Update throttle levels
            throttler.updateThrottles(currentMspt, currentState);
            
            // Log throttle decisions if throttling is active
            if (throttler.isThrottling()) {
                // Logged at FINE, so this shows only when the plugin logger level allows it.
                plugin.getLogger().fine(String.format(
                    "Governor active: %s [AI: %.2f, Random: %.2f, Redstone: %.2f, Hopper: %.2f]",
                    currentState.getDisplayName(),
                    throttler.getMobAIThrottle(),
                    throttler.getRandomTickThrottle(),
                    throttler.getRedstoneThrottle(),
                    throttler.getHopperThrottle()
                ));
            }
        }
    }
    
    /**
     * Pause the governor. Remains paused until explicitly resumed by admin.
     */
    public void pause() {
        // The scheduled task keeps running while paused and returns early on each tick.
        state.pause();
        plugin.getLogger().info("TickGovernor paused by admin");
    }
    
    /**
     * Resume the governor.
     */
    public void resume() {
        state.resume();
        plugin.getLogger().info("TickGovernor resumed by admin");
    }
    
    public boolean isPaused() {
        return state.isPaused();
    }
    
    public boolean isActive() {
        // False while paused even if the throttler still holds reduced values.
        return !state.isPaused() && throttler.isThrottling();
    }
    
    public BudgetAllocator getBudgetAllocator() {
        return budgetAllocator;
    }
    
    public AdaptiveThrottler getThrottler() {
        return throttler;
    }
    
    public GovernorState getState() {
        return state;
    }
    
    public boolean isRunning() {
        return running;
    }
}
