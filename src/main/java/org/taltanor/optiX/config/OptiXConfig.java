/*
 * Wraps the plugin's Bukkit configuration with typed getters for the monitoring, stress, chunk,
 * governor, packet, spawn, mob-cap, hopper, redstone, view-distance and memory settings. At
 * construction it logs a banner, writes any missing keys with default values and saves the file,
 * so every expected key exists on disk after the first load. The getters read from the cached
 * FileConfiguration and pass their own fallback values. reload() re-reads the file, swaps the
 * cached object and fills in defaults again, so later getter calls see the new values.
 */
package org.taltanor.optiX.config;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public class OptiXConfig {

    private final JavaPlugin plugin;
    /**
     * Not final because reload() swaps in the fresh FileConfiguration; every getter reads through
     * this field, so values read before a reload are not updated in place.
     */
    private FileConfiguration config;

    /**
     * Loads the config before writing defaults, so keys the user already set are kept and only
     * absent ones are added and saved.
     */
    public OptiXConfig(JavaPlugin plugin) {
        this.plugin = plugin;
        this.config = plugin.getConfig();
        logBanner();
        applyDefaults();
    }

    // --- Internal Methods ---

    private void logBanner() {
        // Writes a fixed banner, one logger call per row; it runs only from the constructor, so
        // reload() prints nothing.
        plugin.getLogger().info("                             ▄▄                                                             ");
        plugin.getLogger().info("  ▄▄█▀▀██▄             ██    ██ ▀███▀   ▀██▀    ▀███▀▀▀██▄███▀▀▀██████▀▀██▀▀███     ██      ");
        plugin.getLogger().info("▄██▀    ▀██▄           ██         ███▄  ▄█        ██    ██ ██    ▀██▀   ██   ▀█    ▄██▄     ");
        plugin.getLogger().info("██▀      ▀██████████▄██████▀███    ▀██▄█▀         ██    ██ ██   █       ██        ▄█▀██▄    ");
        plugin.getLogger().info("██        ██ ██   ▀██  ██    ██      ███          ██▀▀▀█▄▄ ██████       ██       ▄█  ▀██    ");
        plugin.getLogger().info("██▄      ▄██ ██    ██  ██    ██    ▄█▀▀██▄        ██    ▀█ ██   █  ▄    ██       ████████   ");
        plugin.getLogger().info("▀██▄    ▄██▀ ██   ▄██  ██    ██   ▄█   ▀██▄       ██    ▄█ ██     ▄█    ██      █▀      ██  ");
        plugin.getLogger().info("  ▀▀████▀▀   ██████▀   ▀████████▄██▄▄  ▄▄███▄   ▄████████▄██████████  ▄████▄  ▄███▄   ▄████▄");
        plugin.getLogger().info("             ██                                                                            ");
        plugin.getLogger().info("           ▄████▄                                                                           ");
    }

    /**
     * Each key is written only if absent, then the whole file is saved once at the end. The
     * literal values here are repeated as fallbacks in the matching getters, so a changed default
     * has to be changed in both places or a missing key and a fresh file will disagree.
     */
    private void applyDefaults() {
        // Top-Level
        setDefaultIfMissing("enabled", true);
        setDefaultIfMissing("warmup-seconds", 30);

        // Monitoring
        setDefaultIfMissing("monitoring.target-mspt", 18.0);
        setDefaultIfMissing("monitoring.metrics-update-interval-ticks", 5);

        // Stress Levels
        setDefaultIfMissing("stress.warn-threshold-mspt", 18.0);
        // The three stress defaults rise from 18 to 25 to 40 ms per tick, and the warn level
        // equals the default target-mspt of 18.0.
        setDefaultIfMissing("stress.stressed-threshold-mspt", 25.0);
        setDefaultIfMissing("stress.critical-threshold-mspt", 40.0);

        // Chunks
        setDefaultIfMissing("chunks.tracking-radius", 64);
        setDefaultIfMissing("chunks.max-kept", 500);
        setDefaultIfMissing("chunks.heat-decay-rate", 0.05);
        setDefaultIfMissing("chunks.unload-check-interval-ticks", 100);

        // Degradation
        setDefaultIfMissing("degradation.random-ticks.enabled", true);
        setDefaultIfMissing("degradation.mob-ai.enabled", true);
        setDefaultIfMissing("degradation.block-updates.enabled", true);
        setDefaultIfMissing("degradation.hoppers.enabled", true);

        // Governor
        setDefaultIfMissing("governor.enabled", true);
        setDefaultIfMissing("governor.reaction-speed", 2);
        // The three budget defaults add up to 100 (40 + 35 + 25); nothing here checks the sum when
        // a user edits them.
        setDefaultIfMissing("governor.budget.player-critical-percent", 40);
        setDefaultIfMissing("governor.budget.world-simulation-percent", 35);
        setDefaultIfMissing("governor.budget.background-percent", 25);

        // Despawnable Entities
        setDefaultIfMissing("entity-despawn.mobs", Collections.emptyList());
        setDefaultIfMissing("entity-despawn.max-percentage", 30);

        // World Preload
        setDefaultIfMissing("world-preload.default-radius", 4);

        // Packet Optimization
        setDefaultIfMissing("packet-optimization.enabled", true);
        setDefaultIfMissing("packet-optimization.throttle-client-packets", true);
        setDefaultIfMissing("packet-optimization.batch-interval", 1);

        // Packet Throttling
        setDefaultIfMissing("packet-throttling.enabled", true);
        setDefaultIfMissing("packet-throttling.tps-threshold", 18.0);
        setDefaultIfMissing("packet-throttling.global-max-pps", 50000);
        setDefaultIfMissing("packet-throttling.player-max-pps", 2000);
        setDefaultIfMissing("packet-throttling.client-max-pps", 100);

        // Packet Compression
        setDefaultIfMissing("packet-compression.enabled", true);
        setDefaultIfMissing("packet-compression.threshold", 256);
        
        // Packet Priorities
        if (!config.contains("packet-priorities")) {
            // Priorities are seeded only when the whole section is missing, so a file that has
            // even one priority entry gets none of these eight added.
            config.set("packet-priorities.KEEP_ALIVE", 100);
            config.set("packet-priorities.PLAYER_INFO", 90);
            config.set("packet-priorities.CHAT", 80);
            config.set("packet-priorities.ENTITY_STATUS", 70);
            config.set("packet-priorities.ENTITY_VELOCITY", 60);
            config.set("packet-priorities.ENTITY_METADATA", 50);
            config.set("packet-priorities.ENTITY_TELEPORT", 40);
            config.set("packet-priorities.PARTICLE", 30);
        }

        // The throttled types default to the four lowest-priority entries above (60 down to 30);
        // getPacketThrottlingTypes has no fallback of its own and relies on this key having been
        // written.
        List<String> defaultThrottleTypes = Arrays.asList("ENTITY_VELOCITY", "ENTITY_METADATA", "ENTITY_TELEPORT", "PARTICLE");
        setDefaultIfMissing("packet-throttling.types", defaultThrottleTypes);

        // Chunk Packet Compression
        setDefaultIfMissing("chunk-packet-compression.enabled", true);
        setDefaultIfMissing("chunk-packet-compression.level", 6);
        setDefaultIfMissing("chunk-packet-compression.threshold", 256);

        // Natural Mob Spawn Throttling
        setDefaultIfMissing("degradation.mob-spawn-throttle.enabled", true);
        setDefaultIfMissing("degradation.mob-spawn-throttle.tps-threshold", 18.0);
        setDefaultIfMissing("degradation.mob-spawn-throttle.max-drop", 0.75);
        setDefaultIfMissing("degradation.mob-spawn-throttle.disable-phantoms", true);
        setDefaultIfMissing("degradation.mob-spawn-throttle.whitelist", Collections.emptyList());
        setDefaultIfMissing("degradation.mob-spawn-throttle.blacklist", Collections.emptyList());
        setDefaultIfMissing("degradation.mob-spawn-throttle.aggregate-enabled", true);
        setDefaultIfMissing("degradation.mob-spawn-throttle.aggregate-window-ticks", 2);
        setDefaultIfMissing("degradation.mob-spawn-throttle.aggregate-min-count", 3);
        setDefaultIfMissing("degradation.mob-spawn-throttle.aggregate-proxy-expire-ticks", 600); // 30s
        setDefaultIfMissing("degradation.mob-spawn-throttle.aggregate-expand-distance", 16.0);

        // Mob Capping
        setDefaultIfMissing("mob-cap.enabled", true);
        setDefaultIfMissing("mob-cap.threshold", 20.0);
        setDefaultIfMissing("mob-cap.hostile-cap", 200);
        setDefaultIfMissing("mob-cap.passive-cap", 200);

        // Hopper Batching
        setDefaultIfMissing("hopper-batching.enabled", true);
        setDefaultIfMissing("hopper-batching.batch-size", 8);
        setDefaultIfMissing("hopper-batching.tick-interval", 1);

        // Redstone Control
        setDefaultIfMissing("redstone-control.enabled", true);
        setDefaultIfMissing("redstone-control.threshold", 20.0);
        setDefaultIfMissing("redstone-control.max-updates-per-tick", 50);

        // Player View Distance
        setDefaultIfMissing("player-view-distance.enabled", true);
        setDefaultIfMissing("player-view-distance.min-distance", 4);
        setDefaultIfMissing("player-view-distance.max-distance", 12);

        // Memory Management
        setDefaultIfMissing("memory-management.enabled", true);
        setDefaultIfMissing("memory-management.threshold-percent", 85);
        setDefaultIfMissing("memory-management.gc-hint", true);

        // Saving here rewrites the file both at startup and after every reload, which puts the
        // added defaults on disk.
        plugin.saveConfig();
    }

    /**
     * A key that is present is left alone whatever type its value has, so a wrong-typed user value
     * survives and the getter's fallback applies when it is read.
     */
    private void setDefaultIfMissing(String key, Object value) {
        if (!config.contains(key)) {
            config.set(key, value);
        }
    }

    /**
     * reloadConfig must run before getConfig so the field picks up the freshly read object;
     * applyDefaults then refills any keys removed from the edited file and saves it.
     */
    public void reload() {
        plugin.reloadConfig();
        this.config = plugin.getConfig();
        applyDefaults();
    }

    // --- General Getters ---

    public boolean isEnabled() { return config.getBoolean("enabled", true); }

    /**
     * Each fallback below mirrors the value written by applyDefaults for the same key.
     */
    public int getWarmupSeconds() { return config.getInt("warmup-seconds", 30); }

    public double getTargetMspt() { return config.getDouble("monitoring.target-mspt", 18.0); }

    public int getMetricsUpdateInterval() { return config.getInt("monitoring.metrics-update-interval-ticks", 5); }

    /**
     * These three values are returned as configured; nothing here checks that warn is at most
     * stressed and stressed is at most critical.
     */
    public double getStressWarnThreshold() { return config.getDouble("stress.warn-threshold-mspt", 18.0); }
    public double getStressStressedThreshold() { return config.getDouble("stress.stressed-threshold-mspt", 25.0); }
    public double getStressCriticalThreshold() { return config.getDouble("stress.critical-threshold-mspt", 40.0); }

    public int getChunkTrackRadius() { return config.getInt("chunks.tracking-radius", 64); }
    public int getChunkMaxKept() { return config.getInt("chunks.max-kept", 500); }
    public double getChunkHeatDecayRate() { return config.getDouble("chunks.heat-decay-rate", 0.05); }
    public int getChunkUnloadInterval() { return config.getInt("chunks.unload-check-interval-ticks", 100); }

    public boolean isDegradationRandomTicksEnabled() { return config.getBoolean("degradation.random-ticks.enabled", true); }
    public boolean isDegradationMobAIEnabled() { return config.getBoolean("degradation.mob-ai.enabled", true); }
    public boolean isDegradationBlockUpdatesEnabled() { return config.getBoolean("degradation.block-updates.enabled", true); }
    public boolean isDegradationHoppersEnabled() { return config.getBoolean("degradation.hoppers.enabled", true); }

    public boolean isGovernorEnabled() { return config.getBoolean("governor.enabled", true); }
    public int getGovernorReactionSpeed() { return config.getInt("governor.reaction-speed", 2); }
    /**
     * The three budget getters return whole percentages, 40, 35 and 25 by default, without
     * normalising them against each other.
     */
    public int getGovernorPlayerCriticalBudget() { return config.getInt("governor.budget.player-critical-percent", 40); }
    public int getGovernorWorldSimulationBudget() { return config.getInt("governor.budget.world-simulation-percent", 35); }
    public int getGovernorBackgroundBudget() { return config.getInt("governor.budget.background-percent", 25); }

    /**
     * Reads the list of mob names; an empty default list was written at startup, so with no user
     * edits this returns an empty list.
     */
    public List<String> getDespawnableMobs() {
        List<String> mobs = config.getStringList("entity-despawn.mobs");
        // The fallback is an immutable empty list, so callers must not try to add to the result.
        return mobs != null ? mobs : Collections.emptyList();
    }
    public int getDespawnMaxPercentage() { return config.getInt("entity-despawn.max-percentage", 30); }

    /**
     * Looks up a per-world override under world-preload.per-world and otherwise uses the default
     * radius. For example, with per-world.world_nether: 2 the call for "world_nether" returns 2,
     * while a world with no entry, or with a non-numeric entry such as "two", gets the default of
     * 4.
     */
    public int getWorldPreloadRadius(String worldName) {
        int defaultRadius = config.getInt("world-preload.default-radius", 4);
        // per-world is never written as a default, so this section exists only if the user adds
        // it.
        if (config.isConfigurationSection("world-preload.per-world")) {
            // getValues(false) returns only the direct children of the section, so each world name
            // must be a top-level key under per-world.
            Map<String, Object> perWorld = config.getConfigurationSection("world-preload.per-world").getValues(false);
            if (perWorld.containsKey(worldName)) {
                Object val = perWorld.get(worldName);
                // Any numeric type is accepted and cut to an int, so 2.9 gives a radius of 2.
                if (val instanceof Number) return ((Number) val).intValue();
            }
        }
        return defaultRadius;
    }

    public boolean isPacketOptimizationEnabled() { return config.getBoolean("packet-optimization.enabled", true); }
    public boolean shouldThrottleClientPackets() { return config.getBoolean("packet-optimization.throttle-client-packets", true); }
    public int getPacketBatchInterval() { return config.getInt("packet-optimization.batch-interval", 1); }

    // --- Throttling Getters ---
    public boolean isPacketThrottlingEnabled() { return config.getBoolean("packet-throttling.enabled", true); }
    public double getPacketThrottlingTpsThreshold() { return config.getDouble("packet-throttling.tps-threshold", 18.0); }
    public int getPacketThrottlingGlobalMaxPps() { return config.getInt("packet-throttling.global-max-pps", 50000); }
    public int getPacketThrottlingPlayerMaxPps() { return config.getInt("packet-throttling.player-max-pps", 2000); }
    public int getPacketThrottlingClientMaxPps() { return config.getInt("packet-throttling.client-max-pps", 100); }
    /**
     * Unlike the other getters this passes no fallback, so the result is whatever list is stored,
     * empty if the key is absent.
     */
    public List<String> getPacketThrottlingTypes() { return config.getStringList("packet-throttling.types"); }

    // --- Priority Getter ---
    public Map<String, Integer> getPacketPriorities() {
        // A new map is built on each call, so callers may change it without affecting the stored
        // configuration.
        Map<String, Integer> priorities = new HashMap<>();
        ConfigurationSection section = config.getConfigurationSection("packet-priorities");
        if (section != null) {
            // getKeys(false) lists only the direct children, so each packet type name must be a
            // direct child of packet-priorities.
            for (String key : section.getKeys(false)) {
                // getInt gives 0 for an entry that is not a number, so such a type ends up with
                // the lowest priority rather than being skipped.
                priorities.put(key, section.getInt(key));
            }
        }
        // Returns an empty map when the section is absent, which after applyDefaults happens only
        // if the section was removed at runtime.
        return priorities;
    }

    // --- Compression Getters ---
    public boolean isPacketCompressionEnabled() {
        return config.getBoolean("packet-compression.enabled", true);
    }
    public int getPacketCompressionThreshold() {
        return config.getInt("packet-compression.threshold", 256);
    }
    
    // Chunk Packet Compression
    public boolean isChunkPacketCompressionEnabled() { return config.getBoolean("chunk-packet-compression.enabled", true); }
    public int getChunkCompressionLevel() { return config.getInt("chunk-packet-compression.level", 6); }
    public int getChunkCompressionThreshold() { return config.getInt("chunk-packet-compression.threshold", 256); }

    // --- Generic Getters ---
    public boolean getBoolean(String path, boolean def) { return config.getBoolean(path, def); }
    /**
     * The generic getters let callers read any path with their own fallback; keys with no
     * dedicated getter here, such as the degradation.mob-spawn-throttle entries, can only be read
     * this way.
     */
    public int getInt(String path, int def) { return config.getInt(path, def); }
    public double getDouble(String path, double def) { return config.getDouble(path, def); }
    public List<String> getStringList(String path) { return config.getStringList(path); }

    // --- Load Control Getters ---
    public boolean isMobCapEnabled() { return config.getBoolean("mob-cap.enabled", true); }
    public double getMobCapThreshold() { return config.getDouble("mob-cap.threshold", 20.0); }
    /**
     * The hostile and passive caps are read independently, and both default to 200.
     */
    public int getMobCapHostile() { return config.getInt("mob-cap.hostile-cap", 200); }
    public int getMobCapPassive() { return config.getInt("mob-cap.passive-cap", 200); }

    public boolean isHopperBatchingEnabled() { return config.getBoolean("hopper-batching.enabled", true); }
    public int getHopperBatchSize() { return config.getInt("hopper-batching.batch-size", 8); }
    public int getHopperBatchInterval() { return config.getInt("hopper-batching.tick-interval", 1); }

    public boolean isRedstoneControlEnabled() { return config.getBoolean("redstone-control.enabled", true); }
    public double getRedstoneThreshold() { return config.getDouble("redstone-control.threshold", 20.0); }
    public int getRedstoneMaxUpdates() { return config.getInt("redstone-control.max-updates-per-tick", 50); }

    public boolean isPlayerViewDistanceEnabled() { return config.getBoolean("player-view-distance.enabled", true); }
    /**
     * Min and max are returned as stored, with defaults of 4 and 12; nothing here enforces that
     * min stays at or below max.
     */
    public int getPlayerViewDistanceMin() { return config.getInt("player-view-distance.min-distance", 4); }
    public int getPlayerViewDistanceMax() { return config.getInt("player-view-distance.max-distance", 12); }

    public boolean isMemoryManagementEnabled() { return config.getBoolean("memory-management.enabled", true); }
    /**
     * The threshold is a whole percentage, 85 by default, and is not clamped to the 0–100 range.
     */
    public int getMemoryThreshold() { return config.getInt("memory-management.threshold-percent", 85); }
    public boolean shouldHintGC() { return config.getBoolean("memory-management.gc-hint", true); }
}
