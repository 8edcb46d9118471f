/*
 * Handles creature spawns at high priority, skips events that are already cancelled, and thins
 * spawns while the TPS reported by the lag monitor is below a configured threshold. Phantoms can
 * be cancelled outright, and types outside a non-empty whitelist or on the blacklist pass
 * untouched. Natural spawns of ten common types are cancelled and handed to a SpawnAggregator.
 * Other spawns of those types are cancelled at random, more often the further TPS falls. Every
 * setting is read from config on each event, so changes take effect without recreating the
 * listener.
 */
package org.taltanor.optiX.listeners;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.bukkit.entity.EntityType;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.taltanor.optiX.config.OptiXConfig;
import org.taltanor.optiX.monitoring.LagMonitor;

public class MobSpawnThrottleListener implements Listener {
    private final OptiXConfig config;
    private final LagMonitor lagMonitor;

    /**
     * Only these types are aggregated or randomly dropped, so any other type ends the handler with
     * its spawn allowed.
     */
    private static final Set<EntityType> DEFAULT_TYPES = EnumSet.of(
            EntityType.ZOMBIE, EntityType.SKELETON, EntityType.CREEPER, EntityType.SPIDER,
            EntityType.ENDERMAN, EntityType.BLAZE, EntityType.PIG, EntityType.COW, EntityType.SHEEP, EntityType.CHICKEN
    );

    /**
     * One aggregator per listener holds the pending spawns, keyed by world, chunk cell and type.
     */
    private final SpawnAggregator aggregator;

    public MobSpawnThrottleListener(OptiXConfig config, LagMonitor lagMonitor, JavaPlugin plugin) {
        this.config = config;
        this.lagMonitor = lagMonitor;
        this.aggregator = new SpawnAggregator(plugin);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onCreatureSpawn(CreatureSpawnEvent event) {
        if (!config.getBoolean("degradation.mob-spawn-throttle.enabled", true)) return;

        EntityType type = event.getEntityType();

        // disable phantoms entirely if desired
        if (type == EntityType.PHANTOM && config.getBoolean("degradation.mob-spawn-throttle.disable-phantoms", true)) {
            double currentTps = lagMonitor.getRecentTPS();
            double threshold = config.getDouble("degradation.mob-spawn-throttle.tps-threshold", 18.0);
            // Phantoms are cancelled only below the threshold; above it they continue to the
            // checks below.
            if (currentTps < threshold) {
                event.setCancelled(true);
                return;
            }
        }

        // whitelist / blacklist quick checks
        List<String> whitelist = config.getStringList("degradation.mob-spawn-throttle.whitelist");
        List<String> blacklist = config.getStringList("degradation.mob-spawn-throttle.blacklist");
        // A non-empty whitelist exempts every type not on it, and a blacklisted type is exempted
        // too. Both checks end handling with the spawn left alone.
        if (whitelist != null && !whitelist.isEmpty() && !whitelist.contains(type.name())) return;
        if (blacklist != null && blacklist.contains(type.name())) return;

        // Aggregation logic: only for eligible natural spawns and types in default set or whitelist/not blacklisted
        boolean aggregateEnabled = config.getBoolean("degradation.mob-spawn-throttle.aggregate-enabled", true);
        // Only NATURAL spawns of DEFAULT_TYPES are aggregated, and only while TPS is below the
        // threshold. Spawns made later by the aggregator's spawnEntity calls arrive with reason
        // CUSTOM, so they are not buffered again.
        boolean lowTps = lagMonitor.getRecentTPS() < config.getDouble("degradation.mob-spawn-throttle.tps-threshold", 18.0);
        if (aggregateEnabled && lowTps && event.getSpawnReason() == CreatureSpawnEvent.SpawnReason.NATURAL && DEFAULT_TYPES.contains(type)) {
            // cancel actual spawn and send to aggregator
            event.setCancelled(true);

            int window = config.getInt("degradation.mob-spawn-throttle.aggregate-window-ticks", 2);
            int minCount = config.getInt("degradation.mob-spawn-throttle.aggregate-min-count", 3);
            int expire = config.getInt("degradation.mob-spawn-throttle.aggregate-proxy-expire-ticks", 600);
            double expandDist = config.getDouble("degradation.mob-spawn-throttle.aggregate-expand-distance", 16.0);

            // The window, count, expiry and distance used are those passed with the first request
            // in a buffer, since only that request schedules processing.
            aggregator.addSpawnRequest(type, event.getLocation(), window, minCount, expire, expandDist);
            return;
        }

        // if not aggregated, fallback to throttling using TPS
        if (!DEFAULT_TYPES.contains(type)) return;
        double currentTps = lagMonitor.getRecentTPS();
        double threshold = config.getDouble("degradation.mob-spawn-throttle.tps-threshold", 18.0);
        if (currentTps >= threshold) return;

        double maxDrop = config.getDouble("degradation.mob-spawn-throttle.max-drop", 0.75);
        // The drop chance grows linearly as TPS falls. With threshold 18, TPS 12 and max-drop 0.75
        // it is (18-12)/18*0.75 = 0.25. The min caps it at 1 only when max-drop exceeds 1.
        double dropChance = Math.min(1.0, (threshold - currentTps) / threshold * maxDrop);

        // spawner spawns get lower dropChance
        CreatureSpawnEvent.SpawnReason reason = event.getSpawnReason();
        if (reason == CreatureSpawnEvent.SpawnReason.SPAWNER || reason == CreatureSpawnEvent.SpawnReason.CUSTOM) {
            // Spawner and CUSTOM spawns, including those re-spawned by the aggregator, keep 35% of
            // the chance, e.g. 0.25 becomes 0.0875.
            dropChance *= 0.35;
        }

        // Math.random returns a value in [0,1), so a chance of 0 never cancels and a chance of 1
        // always does.
        if (Math.random() < dropChance) {
            event.setCancelled(true);
        }
    }
}
