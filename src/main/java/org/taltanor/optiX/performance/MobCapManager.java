/*
 * Limits spawner and breeding spawns per world while the server's MSPT from LagMonitor is at or
 * above the configured threshold. At construction, entity type names are sorted into hostile,
 * passive and exempt sets. onCreatureSpawn cancels a capped spawn or raises the world's count in
 * MobCapData. update, scheduled every 100 ticks by register, replaces those counts with a fresh
 * tally of loaded entities while the server stays over the threshold. shouldAllowSpawn answers the
 * same cap question without changing counts, and all three share the per-world map.
 */
package org.taltanor.optiX.performance;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Chunk;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.taltanor.optiX.config.OptiXConfig;
import org.taltanor.optiX.monitoring.LagMonitor;

/**
 * World mob cap by category (hostile/passive). Only activates when MSPT exceeds threshold.
 * Terrain generation spawns are left alone.
 */
public class MobCapManager implements Listener {

    private final JavaPlugin plugin;
    private final OptiXConfig config;
    private final LagMonitor lagMonitor;

    /**
     * Maps a world name to its counts; entries are created lazily by the spawn handler or the
     * updater and are not removed here.
     */
    private final Map<String, MobCapData> worldMobCaps = new ConcurrentHashMap<>();
    private final Set<String> passiveMobs = ConcurrentHashMap.newKeySet();
    private final Set<String> hostileMobs = ConcurrentHashMap.newKeySet();
    /**
     * A type in this set skips capping in onCreatureSpawn for every spawn reason, not only for
     * chunk generation.
     */
    private final Set<String> terrainSpawnMobs = ConcurrentHashMap.newKeySet();

    /**
     * Read by the handler, update and shouldAllowSpawn; setEnabled schedules or cancels nothing.
     */
    private boolean enabled = true;

    public MobCapManager(JavaPlugin plugin, OptiXConfig config, LagMonitor lagMonitor) {
        this.plugin = plugin;
        this.config = config;
        this.lagMonitor = lagMonitor;
        // The sets are filled in the constructor, so they are complete before register can run.
        initMobCategories();
    }

    private void initMobCategories() {
        // Names are matched against EntityType.name(), so a string that matches no constant on the
        // running server never matches. HOGLIN and ZOGLIN are also in the passive set; hostile is
        // checked first, so they count as hostile.
        hostileMobs.addAll(
                Arrays.asList(
                        "ZOMBIE",
                        "SKELETON",
                        "SPIDER",
                        "CREEPER",
                        "ENDERMAN",
                        "SILVERFISH",
                        "BLAZE",
                        "MAGMA_CUBE",
                        "GHAST",
                        "PIG_ZOMBIE",
                        "WITCH",
                        "GUARDIAN",
                        "ELDER_GUARDIAN",
                        "SHULKER",
                        "PHANTOM",
                        "PILLAGER",
                        "RAVAGER",
                        "VEX",
                        "VINDICATOR",
                        "HOGLIN",
                        "ZOGLIN",
                        "PIGLIN",
                        "PIGLIN_BRUTE",
                        "WARDEN",
                        "CAVE_SPIDER"));

        // OCELOT, PARROT, RABBIT, PANDA, FOX and TRADER_LLAMA are also in the exempt set, which
        // onCreatureSpawn checks first, so it never caps them, although update still counts them.
        passiveMobs.addAll(
                Arrays.asList(
                        "CHICKEN",
                        "COW",
                        "PIG",
                        "SHEEP",
                        "HORSE",
                        "MULE",
                        "DONKEY",
                        "SKELETON_HORSE",
                        "ZOMBIE_HORSE",
                        "TRADER_LLAMA",
                        "RABBIT",
                        "BAT",
                        "OCELOT",
                        "WOLF",
                        "PARROT",
                        "TURTLE",
                        "COD",
                        "SALMON",
                        "TROPICAL_FISH",
                        "PUFFERFISH",
                        "DOLPHIN",
                        "PANDA",
                        "FOX",
                        "BEE",
                        "STRIDER",
                        "HOGLIN",
                        "ZOGLIN",
                        "GOAT",
                        "AXOLOTL",
                        "GLOW_SQUID",
                        "ALLAY",
                        "FROG",
                        "TADPOLE",
                        "CAMEL",
                        "SNIFFER"));

        // Terrain generation spawns (exempt from capping)
        terrainSpawnMobs.addAll(
                Arrays.asList(
                        "ZOMBIE_VILLAGER",
                        "VILLAGER",
                        "WANDERING_TRADER",
                        "IRON_GOLEM",
                        "SNOW_GOLEM",
                        "OCELOT",
                        "PARROT",
                        "RABBIT",
                        "PANDA",
                        "FOX",
                        "PILLAGER",
                        "EVOKER",
                        "VINDICATOR",
                        "RAVAGER",
                        "WITCH",
                        "CAT",
                        "TRADER_LLAMA"));
    }

    public void register() {
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
        // The first run comes after 100 ticks, then one every 100 ticks (5 seconds at 20 TPS); the
        // task handle is not kept, so nothing here cancels it.
        plugin.getServer().getScheduler().runTaskTimer(plugin, this::update, 100L, 100L);
    }

    // ══ Spawn Interceptor ═════════════════════════════════════════
    @EventHandler
    public void onCreatureSpawn(CreatureSpawnEvent event) {
        // An already-cancelled event is left alone, so it is not counted.
        if (!enabled || !config.isMobCapEnabled()) return;
        if (event.isCancelled()) return;

        EntityType type = event.getEntityType();
        World world = event.getLocation().getWorld();
        CreatureSpawnEvent.SpawnReason reason = event.getSpawnReason();

        // Terrain generation spawns are never capped
        if (isTerrainGenerationSpawn(type, reason)) {
            // Exempt spawns return before MSPT is read, so they are neither capped nor counted
            // here.
            return;
        }

        // Cap only when server is under stress
        double mspt = lagMonitor.getMetricsCollector().getCurrentMspt();
        double threshold = config.getMobCapThreshold();

        // Below the threshold spawns pass uncounted; exactly at it capping applies, so MSPT 40.0
        // with a threshold of 40.0 goes on.
        if (mspt < threshold) {
            return; // Server healthy, allow spawn
        }

        // Only cap spawner and breeding spawns
        if (isSpawnerSpawn(reason) || isBreedingSpawn(reason)) {
            String worldName = world.getName();
            MobCapData data = worldMobCaps.get(worldName);
            // A world seen for the first time starts at zero counts until the next update tally.
            if (data == null) {
                data = new MobCapData();
                worldMobCaps.put(worldName, data);
            }

            // Types in neither category fall through and are allowed without being counted.
            if (hostileMobs.contains(type.name())) {
                // The count is the last tally plus the spawns allowed since; with a cap of 200 and
                // a count of 199 one more spawn passes and raises it to 200, and later ones are
                // cancelled until update recounts.
                if (data.hostileCount >= getHostileCap()) {
                    event.setCancelled(true);
                    return;
                }
                data.hostileCount++;
            } else if (passiveMobs.contains(type.name())) {
                if (data.passiveCount >= getPassiveCap()) {
                    event.setCancelled(true);
                    return;
                }
                data.passiveCount++;
            }
        }
    }

    // ══ Terrain Generation Spawn Check ════════════════════════════
    private boolean isTerrainGenerationSpawn(EntityType type, CreatureSpawnEvent.SpawnReason reason) {
        // Check if this is a mob commonly spawned during terrain generation
        String typeName = type.name();

        // Terrain-specific spawns (villagers, golems, etc.)
        if (terrainSpawnMobs.contains(typeName)) {
            // A listed type is exempt whatever the reason, so a villager from a spawner or from
            // breeding is exempt too.
            return true;
        }

        // Chunk generation spawn reason
        if (reason == CreatureSpawnEvent.SpawnReason.CHUNK_GEN) {
            // Any type created by chunk generation is exempt, hostile and passive ones included.
            return true;
        }

        return false;
    }

    private boolean isSpawnerSpawn(CreatureSpawnEvent.SpawnReason reason) {
        // Only the SPAWNER and BREEDING reasons are capped; spawns for any other reason pass
        // without being counted.
        return reason == CreatureSpawnEvent.SpawnReason.SPAWNER;
    }

    private boolean isBreedingSpawn(CreatureSpawnEvent.SpawnReason reason) {
        return reason == CreatureSpawnEvent.SpawnReason.BREEDING;
    }

    // ══ Update (called by scheduler) ══════════════════════════════
    public void update() {
        // Gated by the plugin-wide config switch, not by the mob-cap switch that onCreatureSpawn
        // checks.
        if (!enabled || !config.isEnabled()) return;

        // Check if MSPT exceeds threshold
        double mspt = lagMonitor.getMetricsCollector().getCurrentMspt();
        double threshold = config.getMobCapThreshold();
        // Below the threshold the tally is skipped, so the counts keep their last values; the next
        // spawn check at or above the threshold starts from those values.
        if (mspt < threshold) return; // Skip if server performing well

        // Count mobs per world by category
        for (World world : plugin.getServer().getWorlds()) {
            updateWorldMobCap(world);
        }
    }

    private void updateWorldMobCap(World world) {
        String worldName = world.getName();
        // computeIfAbsent creates the entry if the spawn handler has not done so yet.
        MobCapData data = worldMobCaps.computeIfAbsent(worldName, k -> new MobCapData());

        int hostileCount = 0;
        int passiveCount = 0;
        int totalEntities = 0;

        // Visits every entity in every loaded chunk on the server thread; players, items and other
        // types outside both sets add only to totalEntities.
        for (Chunk chunk : world.getLoadedChunks()) {
            for (Entity entity : chunk.getEntities()) {
                EntityType type = entity.getType();
                if (hostileMobs.contains(type.name())) {
                    hostileCount++;
                } else if (passiveMobs.contains(type.name())) {
                    passiveCount++;
                }
                totalEntities++;
            }
        }

        // The tallied counts overwrite the running ones, dropping the increments from spawns since
        // the last run and taking deaths and despawns into account.
        data.hostileCount = hostileCount;
        data.passiveCount = passiveCount;
        data.totalEntities = totalEntities;
        data.lastUpdate = System.currentTimeMillis();
    }

    // ══ Spawn Check ═══════════════════════════════════════════════
    public boolean shouldAllowSpawn(World world, EntityType type) {
        // Unlike the event handler, this does not check the config switch, the exempt set or the
        // spawn reason, and it never changes counts.
        if (!enabled) return true;

        String worldName = world.getName();
        MobCapData data = worldMobCaps.get(worldName);
        // A world with no entry yet is always allowed.
        if (data == null) return true;

        // Only actively cap if server performing poorly
        double mspt = lagMonitor.getMetricsCollector().getCurrentMspt();
        double threshold = config.getMobCapThreshold();
        if (mspt < threshold) return true;

        if (hostileMobs.contains(type.name())) {
            return data.hostileCount < getHostileCap();
        } else if (passiveMobs.contains(type.name())) {
            return data.passiveCount < getPassiveCap();
        }

        return true; // Other mob types unlimited
    }

    private int getHostileCap() {
        // The cap never drops below 200: a configured 150 becomes 200, while 300 stays 300.
        return Math.max(config.getMobCapHostile(), 200);
    }

    private int getPassiveCap() {
        // Same floor of 200 as the hostile cap.
        return Math.max(config.getMobCapPassive(), 200);
    }

    // ══ Accessors ═════════════════════════════════════════════════
    public MobCapData getWorldMobData(String worldName) {
        // Returns the live object held in the map, or null for a world with no entry; its fields
        // keep changing as spawns and updates run.
        return worldMobCaps.get(worldName);
    }

    public void setEnabled(boolean enabled) {
        // Takes effect on the next event or timer run; the listener and timer stay registered.
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    // ══ Data Class ════════════════════════════════════════════════
    public static class MobCapData {
        public int hostileCount = 0;
        public int passiveCount = 0;
        /**
         * Counts every entity in loaded chunks, whatever its type; set only by update, as is
         * lastUpdate, which is in milliseconds.
         */
        public int totalEntities = 0;
        public long lastUpdate = 0;
    }
}
