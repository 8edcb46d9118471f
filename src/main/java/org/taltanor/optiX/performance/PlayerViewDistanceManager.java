package org.taltanor.optiX.performance;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Chunk;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;
import org.taltanor.optiX.config.OptiXConfig;
import org.taltanor.optiX.monitoring.LagMonitor;

/**
 * Dynamic per-player view distance. Does NOT override player's global view setting when
 * MSPT is healthy.
 */
public class PlayerViewDistanceManager {

    private final JavaPlugin plugin;
    private final OptiXConfig config;
    private final LagMonitor lagMonitor;
    private final Map<UUID, PlayerViewData> playerData = new ConcurrentHashMap<>();
    private BukkitTask updateTask;
    private boolean enabled = true;
    private int globalViewDistance;

    public PlayerViewDistanceManager(JavaPlugin plugin, OptiXConfig config, LagMonitor lagMonitor) {
        this.plugin = plugin;
        this.config = config;
        this.lagMonitor = lagMonitor;

        // Get global view distance from server settings
        try {
            // Read once; later changes to the server setting are not picked up.
            this.globalViewDistance = plugin.getServer().getViewDistance();
        } catch (Exception e) {
            this.globalViewDistance = 10; // Fallback default
        }
    }

    public void start() {
        if (!enabled || !config.isPlayerViewDistanceEnabled() || updateTask != null) return;

        updateTask = plugin.getServer().getScheduler().runTaskTimer(
                plugin, this::updatePlayerDistances, 40L, 40L); // Every 2 seconds
        // Players already online are tracked again after a stop.
        plugin.getServer().getOnlinePlayers().forEach(this::onPlayerJoin);

        plugin.getLogger().info("PlayerViewDistanceManager started");
    }

    public void stop() {
        if (updateTask != null) {
            updateTask.cancel();
            updateTask = null;
        }

        // Reset all players to global setting
        for (PlayerViewData data : playerData.values()) {
            // Each tracked player goes back to the join-time default. Entries are then dropped, so
            // players are tracked again through onPlayerJoin or the next start.
            data.resetPlayerViewDistance();
        }
        playerData.clear();
    }

    // ══ Player Management ═══════════════════════════════════════════
    public void onPlayerJoin(Player player) {
        // Players who join while this is disabled stay untracked until they rejoin.
        if (!enabled || !config.isPlayerViewDistanceEnabled()) return;

        PlayerViewData data = new PlayerViewData(player, config, globalViewDistance);
        playerData.put(player.getUniqueId(), data);
    }

    public void onPlayerQuit(Player player) {
        // Removal does not restore the player's view distance.
        playerData.remove(player.getUniqueId());
    }

    // ══ Dynamic Distance Adjustment ═══════════════════════════════
    private void updatePlayerDistances() {
        double mspt = lagMonitor.getMetricsCollector().getCurrentMspt();
        // Uses the redstone threshold as the trigger for reducing view distance.
        boolean shouldReduce = mspt > config.getRedstoneThreshold();

        for (Player player : plugin.getServer().getOnlinePlayers()) {
            PlayerViewData data = playerData.get(player.getUniqueId());
            if (data != null) {
                data.update(shouldReduce, mspt);
            }
        }
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        if (enabled && config.isPlayerViewDistanceEnabled()) {
            start();
        } else {
            stop();
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    public int getPlayerCount() {
        return playerData.size();
    }

    // ══ Per-Player Data ═══════════════════════════════════════════
    /**
     * Player view distance data, tracked per player.
     */
    private static class PlayerViewData {
        private final Player player;
        private final OptiXConfig config;
        private final int defaultViewDistance;
        private int currentViewDistance;
        private int entityCount = 0;
        private long lastUpdate = 0;
        private boolean isReduced = false;

        public PlayerViewData(Player player, OptiXConfig config, int globalDefault) {
            this.player = player;
            this.config = config;
            this.defaultViewDistance = globalDefault;
            this.currentViewDistance = globalDefault;
        }

        public void update(boolean shouldReduce, double mspt) {
            long now = System.currentTimeMillis();
            // lastUpdate starts at 0, so the first call always runs. This gate sits alongside the
            // 40-tick timer.
            if (now - lastUpdate < 2000) return; // 2 second interval

            lastUpdate = now;
            entityCount = countNearbyEntities();

            // Calculate appropriate distance based on server load
            // Never go below the configured minimum
            int minVD = config.getPlayerViewDistanceMin();

            if (shouldReduce) {
                // Server under load - reduce distance proportionally
                int reduceAmount = (int) ((mspt - 18.0) / 2.0);
                reduceAmount = Math.max(0, Math.min(reduceAmount, 4)); // Reduce by up to 4

                int newVD = Math.max(minVD, defaultViewDistance - reduceAmount);

                // If many entities nearby, reduce more
                if (entityCount > 100) {
                    newVD = Math.max(minVD, newVD - 2);
                }

                // Applied once per reduced period: while isReduced is set, load changes do not
                // adjust the distance again until it is restored.
                if (newVD != currentViewDistance && !isReduced) {
                    setPlayerViewDistance(newVD);
                    isReduced = true;
                }
            } else {
                // Server healthy - DO NOT override player's global setting
                // Only restore if we previously reduced it
                if (isReduced) {
                    // Restores the join-time default, not a value the player may have had before.
                    setPlayerViewDistance(defaultViewDistance);
                    isReduced = false;
                }
            }
        }

        /**
         * Covers the 5x5 chunks around the player; isChunkLoaded is checked first so getChunkAt
         * does not load unloaded chunks.
         */
        private int countNearbyEntities() {
            Chunk chunk = player.getLocation().getChunk();
            int count = 0;
            // Check surrounding chunks
            int radius = 2;
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    if (chunk.getWorld()
                            .isChunkLoaded(chunk.getX() + dx, chunk.getZ() + dz)) {
                        Chunk c =
                                chunk.getWorld()
                                        .getChunkAt(chunk.getX() + dx, chunk.getZ() + dz);
                        count += c.getEntities().length;
                    }
                }
            }
            return count;
        }

        private void setPlayerViewDistance(int distance) {
            try {
                // Failures are swallowed, and the caller still marks the player as reduced.
                player.setViewDistance(distance);
            } catch (Exception e) {
                // Ignore if not supported
            }
        }

        public void resetPlayerViewDistance() {
            try {
                player.setViewDistance(defaultViewDistance);
            } catch (Exception e) {
                // Ignore if not supported
            }
        }
    }
}
