package org.taltanor.optiX.performance;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import org.bukkit.Chunk;
import org.bukkit.GameRule;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Mob;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;
import org.taltanor.optiX.config.OptiXConfig;
import org.taltanor.optiX.monitoring.LagMonitor;

/**
 * Enforces per-tick budgets for governor task groups.
 * Prevents background tasks from stealing time from player-critical work.
 */
public class TickBudgetEnforcer {
    
    private final JavaPlugin plugin;
    private final OptiXConfig config;
    private final LagMonitor lagMonitor;
    
    private BukkitTask enforcerTask;
    private boolean enabled = true;
    private boolean isEnforcing = false;
    
    /**
     * Holds the nanoTime of the previous enforcement pass.
     */
    private final AtomicLong lastPassTime = new AtomicLong(0);
    private long budgetExceededWarnings = 0;
    /**
     * What enforcement changed, given back when it ends: the first world's random tick speed and
     * the mobs whose AI was switched off.
     */
    private World throttledWorld;
    private Integer savedRandomTickSpeed;
    private final Set<Mob> aiDisabled = new HashSet<>();
    
    // Tick duration in nanoseconds (50ms = 50,000,000ns)
    private static final long TICK_DURATION_NS = 50_000_000L;
    
    public TickBudgetEnforcer(JavaPlugin plugin, OptiXConfig config, LagMonitor lagMonitor) {
        this.plugin = plugin;
        this.config = config;
        this.lagMonitor = lagMonitor;
    }
    
    /**
     * Start the budget enforcer.
     */
    public void start() {
        if (!enabled || enforcerTask != null) return;
        
        // Run at 1 tick intervals to enforce budgets
        enforcerTask = plugin.getServer().getScheduler().runTaskTimer(
            plugin,
            this::checkBudget,
            1L,
            1L
        );
        
        plugin.getLogger().info("TickBudgetEnforcer started");
    }
    
    /**
     * Stop the budget enforcer.
     */
    public void stop() {
        if (enforcerTask != null) {
            enforcerTask.cancel();
            enforcerTask = null;
        }
        isEnforcing = false;
        restore();
    }
    
    /**
     * Check and enforce tick budgets.
     */
    public void checkBudget() {
        double mspt = lagMonitor.getMetricsCollector().getCurrentMspt();
        double targetMspt = config.getTargetMspt();
        
        // Check if we're over budget
        if (mspt > targetMspt && !isEnforcing) {
            // Hysteresis: enforcement starts above the target and stops at 90% of it or below,
            // e.g. target 50 stops at 45.
            isEnforcing = true;
            // Counts onsets of enforcement, not ticks spent enforcing.
            budgetExceededWarnings++;
            
            // Only every tenth onset is logged, so the first nine produce no message.
            if (budgetExceededWarnings % 10 == 0) {
                plugin.getLogger().info(String.format(
                    "TickBudgetEnforcer: MSPT (%.2f) exceeded target (%.2f), enforcing budgets",
                    mspt, targetMspt
                ));
            }
        } else if (mspt <= targetMspt * 0.9 && isEnforcing) {
            isEnforcing = false;
            restore();
        }
        
        if (isEnforcing) {
            enforceBudgets();
        }
    }
    
    /**
     * Enforce task group budgets by throttling background work.
     * Uses nanoseconds for timing.
     */
    private void enforceBudgets() {
        // Get budget percentages
        int playerBudget = config.getGovernorPlayerCriticalBudget();
        int worldBudget = config.getGovernorWorldSimulationBudget();
        int backgroundBudget = config.getGovernorBackgroundBudget();
        
        // Fall back to defaults unless the percentages sum to 100
        if (playerBudget + worldBudget + backgroundBudget != 100) {
            // Any mismatch falls back to 40/35/25 and logs this warning on every enforced tick.
            plugin.getLogger().warning("Budget percentages don't sum to 100, resetting defaults");
            playerBudget = 40;
            worldBudget = 35;
            backgroundBudget = 25;
        }
        
        long currentTime = System.nanoTime();
        // The measured tick time in nanoseconds, against shares of a 50 ms tick. A zero reading
        // only resets the mark.
        long elapsed = (long) (lagMonitor.getMetricsCollector().getCurrentMspt() * 1_000_000L);
        
        if (elapsed <= 0) {
            lastPassTime.set(currentTime);
            return;
        }
        
        // Check if we've exceeded budgets
        long playerBudgetNs = (TICK_DURATION_NS * playerBudget) / 100;
        long worldBudgetNs = (TICK_DURATION_NS * worldBudget) / 100;
        long backgroundBudgetNs = (TICK_DURATION_NS * backgroundBudget) / 100;
        
        // Past the player-critical share: throttle background work
        if (elapsed > playerBudgetNs) {
            throttleBackgroundTasks();
        }
        
        // Past the player-critical and world simulation shares: defer heavy work
        if (elapsed > playerBudgetNs + worldBudgetNs) {
            deferHeavyOperations();
        }
        
        // Mark this pass
        lastPassTime.set(currentTime);
    }
    
    /**
     * Throttle background tasks (random ticks).
     */
    private void throttleBackgroundTasks() {
        // Reduce random tick speed in the first world
        if (config.isDegradationRandomTicksEnabled()) {
            // Only the first entry of getWorlds() is changed; the game rule is set to 1 again on
            // every call, and its value from before is kept for restore().
            World world = plugin.getServer().getWorlds().stream()
                .findFirst()
                .orElse(null);
            
            if (world != null) {
                try {
                    if (throttledWorld == null) {
                        savedRandomTickSpeed = world.getGameRuleValue(GameRule.RANDOM_TICK_SPEED);
                        throttledWorld = world;
                    }
                    world.setGameRule(GameRule.RANDOM_TICK_SPEED, 1);
                } catch (Exception e) {
                    // Ignore
                }
            }
        }
    }
    
    /**
     * Disables AI of mobs in chunks with many entities.
     */
    private void deferHeavyOperations() {
        for (World world : plugin.getServer().getWorlds()) {
            for (Chunk chunk : world.getLoadedChunks()) {
                // Check if chunk has many entities
                if (chunk.getEntities().length > 50) {
                    for (Entity entity : chunk.getEntities()) {
                        if (entity instanceof Mob) {
                            Mob mob = (Mob) entity;
                            try {
                                // getAI/setAI are called via reflection
                                Method getAIMethod = Mob.class.getMethod("getAI");
                                // A null result fails on unboxing and is caught below, like a
                                // missing method.
                                Boolean hasAI = (Boolean) getAIMethod.invoke(mob);
                                // Only mobs that still have AI are changed.
                                if (hasAI) {
                                    Method setAIMethod = Mob.class.getMethod("setAI", boolean.class);
                                    setAIMethod.invoke(mob, false);
                                    aiDisabled.add(mob);
                                }
                            } catch (Exception e) {
                                // Ignore - AI methods not available
                            }
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Gives back the random tick speed and the mob AI that enforcement took.
     */
    private void restore() {
        if (throttledWorld != null) {
            throttledWorld.setGameRule(GameRule.RANDOM_TICK_SPEED, savedRandomTickSpeed);
            throttledWorld = null;
        }
        for (Mob mob : aiDisabled) {
            if (!mob.isDead()) mob.setAI(true);
        }
        aiDisabled.clear();
    }
    
    public boolean isEnforcing() {
        return isEnforcing;
    }
    
    public boolean isEnabled() {
        return enabled;
    }
    
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        if (enabled) {
            start();
        } else {
            stop();
        }
    }
    
    public long getBudgetExceededWarnings() {
        return budgetExceededWarnings;
    }
    
    public void resetWarnings() {
        budgetExceededWarnings = 0;
    }
}
