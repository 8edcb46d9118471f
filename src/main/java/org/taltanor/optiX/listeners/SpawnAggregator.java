package org.taltanor.optiX.listeners;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Aggregates spawn requests into proxy armor-stands.
 *
 * Usage: addSpawnRequest(...)
 */
public class SpawnAggregator {
    private final JavaPlugin plugin;
    // buffers: key -> list of pending spawns
    private final Map<String, Buffer> buffers = new HashMap<>();
    // proxies: uuid -> proxy data
    private final Map<UUID, ProxyData> proxies = new ConcurrentHashMap<>();

    public SpawnAggregator(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    private static class SpawnEntry {
        final EntityType type;
        final Location loc;
        SpawnEntry(EntityType type, Location loc) { this.type = type; this.loc = loc; }
    }

    private static class Buffer {
        final List<SpawnEntry> entries = new ArrayList<>();
        int taskId = -1;
    }

    private static class ProxyData {
        final UUID proxyId;
        final List<SpawnEntry> toSpawn;
        final int expireTaskId;
        ProxyData(UUID proxyId, List<SpawnEntry> toSpawn, int expireTaskId) {
            this.proxyId = proxyId; this.toSpawn = toSpawn; this.expireTaskId = expireTaskId;
        }
    }

    /**
     * The >> 4 shift gives the 16-block chunk coordinate and rounds toward negative infinity: x =
     * 35 becomes 2, and x = -1 becomes -1.
     */
    private String cellKey(Location loc) {
        int cx = loc.getBlockX() >> 4;
        int cz = loc.getBlockZ() >> 4;
        return loc.getWorld().getName() + ":" + cx + ":" + cz;
    }

    /**
     * Add a spawn request to be aggregated.
     * windowTicks: wait time to collect spawns (e.g., 2)
     * minCountToAggregate: minimum spawns to create a proxy
     * proxyExpireTicks: how long to keep proxy before auto-despawn
     * expandDistance: distance (blocks) to expand players range check
     */
    public void addSpawnRequest(EntityType type, Location loc, int windowTicks, int minCountToAggregate, int proxyExpireTicks, double expandDistance) {
        // Requests are grouped per world, chunk and type, so zombies and skeletons in the same
        // chunk are buffered separately.
        String key = cellKey(loc) + ":" + type.name();
        Buffer buf = buffers.computeIfAbsent(key, k -> new Buffer());
        // Stores a copy, so later changes to the caller's Location do not move this entry.
        buf.entries.add(new SpawnEntry(type, loc.clone()));

        // Only the first request in a window schedules processing. Its minCount, expire and
        // distance values then apply to the whole buffer.
        if (buf.taskId == -1) {
            // schedule processing after windowTicks
            buf.taskId = Bukkit.getScheduler().runTaskLater(plugin, () -> processBuffer(key, minCountToAggregate, proxyExpireTicks, expandDistance), windowTicks).getTaskId();
        }
    }

    private void processBuffer(String key, int minCountToAggregate, int proxyExpireTicks, double expandDistance) {
        // The buffer is removed first, so requests arriving afterwards start a new buffer and a
        // new window.
        Buffer buf = buffers.remove(key);
        if (buf == null) return;
        List<SpawnEntry> entries = buf.entries;
        if (entries.isEmpty()) return;

        // Below minCount the entries spawn at their own positions. For example, 2 entries with
        // minCount 3 spawn immediately.
        if (entries.size() < minCountToAggregate) {
            // just spawn them normally (preserve vanilla behavior)
            for (SpawnEntry e : entries) {
                World w = e.loc.getWorld();
                if (w != null) w.spawnEntity(e.loc, e.type);
            }
            return;
        }

        // compute center
        double avgX = 0, avgY = 0, avgZ = 0;
        // All entries share one world, because the key includes the world name.
        World world = entries.get(0).loc.getWorld();
        for (SpawnEntry e : entries) {
            avgX += e.loc.getX(); avgY += e.loc.getY(); avgZ += e.loc.getZ();
        }
        int n = entries.size();
        // The proxy sits at the mean position. Entries at x = 0, 2 and 4 put it at x = 2.
        Location proxyLoc = new Location(world, avgX / n, avgY / n, avgZ / n);

        // spawn proxy (invisible marker)
        Entity ent = world.spawnEntity(proxyLoc, EntityType.ARMOR_STAND);
        if (ent instanceof ArmorStand) {
            ArmorStand as = (ArmorStand) ent;
            as.setVisible(false);
            as.setMarker(true);
            as.setGravity(false);
            as.setCustomName("optiX-proxy");
            as.setCustomNameVisible(false);
            // Not saved with its chunk, so an unload or a stop leaves no proxy behind.
            as.setPersistent(false);
        }
        UUID proxyId = ent.getUniqueId();

        // schedule check for player proximity every tick
        AtomicInteger checkTask = new AtomicInteger(-1);
        BukkitTask task = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            if (ent.isDead()) {
                // cleanup
                ProxyData pd = proxies.remove(proxyId);
                if (pd != null) {
                    Bukkit.getScheduler().cancelTask(pd.expireTaskId);
                }
                Bukkit.getScheduler().cancelTask(checkTask.get());
                return;
            }
            // check nearby players
            boolean expanded = false;
            // A player inside the box of ±expandDistance on each axis triggers expansion.
            for (Entity nearby : ent.getNearbyEntities(expandDistance, expandDistance, expandDistance)) {
                if (nearby instanceof Player) {
                    expanded = true;
                    break;
                }
            }
            if (expanded) {
                // expand: spawn the planned entities and remove proxy
                ProxyData pd = proxies.remove(proxyId);
                if (pd != null) {
                    for (SpawnEntry se : pd.toSpawn) {
                        World w = se.loc.getWorld();
                        if (w != null) w.spawnEntity(se.loc, se.type);
                    }
                }
                ent.remove();
                Bukkit.getScheduler().cancelTask(checkTask.get());
            }
        }, 1L, 1L);
        checkTask.set(task.getTaskId());

        // schedule expire: after proxyExpireTicks, remove proxy and drop its pending spawns
        int expireTask = Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (!ent.isDead()) ent.remove();
            ProxyData pd = proxies.remove(proxyId);
            if (pd != null) {
                // cancel this expire task
                Bukkit.getScheduler().cancelTask(pd.expireTaskId);
            }
            try { Bukkit.getScheduler().cancelTask(checkTask.get()); } catch (Exception ignored) {}
        }, proxyExpireTicks).getTaskId();

        // Registered after both tasks are scheduled. Neither task runs before the next tick, so
        // the entry exists when they look it up.
        proxies.put(proxyId, new ProxyData(proxyId, entries, expireTask));
    }
}
