/*
 * Holds the configuration paths as string constants, so each setting is looked up by one shared
 * spelling. Each value is a dotted path in which the part before a dot names a section; for
 * example, "chunks.max-kept" sits under chunks. Constants are grouped by the section they belong
 * to.
 */
package org.taltanor.optiX.config;

public class ConfigKeys {
    /**
     * These two keys sit at the top level with no section prefix.
     */
    public static final String ENABLED = "enabled";
    public static final String WARMUP_SECONDS = "warmup-seconds";

    /**
     * The key names carry their units: entries ending in -mspt are milliseconds per tick, and
     * entries ending in -ticks are server ticks.
     */
    public static final String TARGET_MSPT = "monitoring.target-mspt";
    public static final String METRICS_UPDATE_INTERVAL = "monitoring.metrics-update-interval-ticks";

    /**
     * Three mspt thresholds share the stress section. Renaming a path here changes where every
     * reader of that constant looks.
     */
    public static final String STRESS_WARN_THRESHOLD = "stress.warn-threshold-mspt";
    public static final String STRESS_STRESSED_THRESHOLD = "stress.stressed-threshold-mspt";
    public static final String STRESS_CRITICAL_THRESHOLD = "stress.critical-threshold-mspt";

    public static final String CHUNK_TRACK_RADIUS = "chunks.tracking-radius";
    public static final String CHUNK_MAX_KEPT = "chunks.max-kept";
    public static final String CHUNK_HEAT_DECAY_RATE = "chunks.heat-decay-rate";
    public static final String CHUNK_UNLOAD_INTERVAL = "chunks.unload-check-interval-ticks";

    /**
     * Each degradation switch sits two sections deep, under degradation and then the feature name.
     */
    public static final String DEGRADE_RANDOM_TICKS = "degradation.random-ticks.enabled";
    public static final String DEGRADE_MOB_AI = "degradation.mob-ai.enabled";
    public static final String DEGRADE_BLOCK_UPDATES = "degradation.block-updates.enabled";
    public static final String DEGRADE_HOPPERS = "degradation.hoppers.enabled";

    public static final String GOVERNOR_ENABLED = "governor.enabled";
    public static final String GOVERNOR_REACTION_SPEED = "governor.reaction-speed";
    /**
     * The three budget keys are nested one level further, under governor.budget, and each ends in
     * -percent.
     */
    public static final String GOVERNOR_PLAYER_CRITICAL_BUDGET = "governor.budget.player-critical-percent";
    public static final String GOVERNOR_WORLD_SIMULATION_BUDGET = "governor.budget.world-simulation-percent";
    public static final String GOVERNOR_BACKGROUND_BUDGET = "governor.budget.background-percent";

    /**
     * Every feature section from here on has its own enabled key, with any tuning keys placed
     * beside it.
     */
    public static final String MOB_CAP_ENABLED = "mob-cap.enabled";
    public static final String MOB_CAP_THRESHOLD = "mob-cap.threshold";
    public static final String MOB_CAP_HOSTILE = "mob-cap.hostile-cap";
    public static final String MOB_CAP_PASSIVE = "mob-cap.passive-cap";

    public static final String HOPPER_BATCH_ENABLED = "hopper-batching.enabled";
    public static final String HOPPER_BATCH_SIZE = "hopper-batching.batch-size";
    public static final String HOPPER_BATCH_INTERVAL = "hopper-batching.tick-interval";

    public static final String REDSTONE_ENABLED = "redstone-control.enabled";
    public static final String REDSTONE_THRESHOLD = "redstone-control.threshold";
    public static final String REDSTONE_MAX_UPDATES = "redstone-control.max-updates-per-tick";

    /**
     * Minimum and maximum view distance are stored as two separate keys under one section.
     */
    public static final String PLAYER_VIEW_DISTANCE_ENABLED = "player-view-distance.enabled";
    public static final String PLAYER_VIEW_DISTANCE_MIN = "player-view-distance.min-distance";
    public static final String PLAYER_VIEW_DISTANCE_MAX = "player-view-distance.max-distance";

    public static final String MEMORY_ENABLED = "memory-management.enabled";
    public static final String MEMORY_THRESHOLD = "memory-management.threshold-percent";
    public static final String MEMORY_GC_HINT = "memory-management.gc-hint";

    public static final String ITEM_OPTIMIZER_ENABLED = "item-entity-optimizer.enabled";
    public static final String ITEM_OPTIMIZER_DESPAWN_DISTANCE = "item-entity-optimizer.despawn-distance";

    /**
     * The projectile, entity AI, block entity scheduler and vehicle sections define only an
     * enabled key.
     */
    public static final String PROJECTILE_OPTIMIZER_ENABLED = "projectile-tick-manager.enabled";

    public static final String ENTITY_AI_OPTIMIZER_ENABLED = "entity-ai-optimizer.enabled";

    public static final String PARTICLE_LIMITER_ENABLED = "particle-limiter.enabled";
    /**
     * The key name scopes this limit to each player.
     */
    public static final String PARTICLE_LIMIT = "particle-limiter.limit-per-player";

    public static final String BLOCK_ENTITY_SCHEDULER_ENABLED = "block-entity-tick-scheduler.enabled";

    public static final String VEHICLE_PROCESSOR_ENABLED = "vehicle-processor.enabled";
}
