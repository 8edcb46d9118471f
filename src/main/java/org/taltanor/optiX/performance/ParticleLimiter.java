package org.taltanor.optiX.performance;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;
import org.taltanor.optiX.config.OptiXConfig;
import org.taltanor.optiX.monitoring.LagMonitor;

/**
 * Limit particle spawn when server is under stress. Prevents particle effects from
 * overwhelming clients and server.
 */
public class ParticleLimiter implements Listener {

    private final JavaPlugin plugin;
    private final OptiXConfig config;
    private final LagMonitor lagMonitor;

    private BukkitTask limiterTask;
    private boolean enabled = true;
    private boolean isLimiting = false;

    private final Map<UUID, PlayerParticleData> playerParticleData = new ConcurrentHashMap<>();
    private final Set<String> heavyParticles = ConcurrentHashMap.newKeySet();

    // Limits
    private static final int PARTICLE_LIMIT_PER_PLAYER = 100;
    private static final int HEAVY_PARTICLE_LIMIT = 20;

    public ParticleLimiter(JavaPlugin plugin, OptiXConfig config, LagMonitor lagMonitor) {
        this.plugin = plugin;
        this.config = config;
        this.lagMonitor = lagMonitor;
        initHeavyParticles();
    }

    private void initHeavyParticles() {
        // Known heavy particle types
        heavyParticles.add("EXPLOSION_LARGE");
        heavyParticles.add("EXPLOSION_HUGE");
        heavyParticles.add("FLAME");
        heavyParticles.add("LAVA");
        heavyParticles.add("SMOKE_LARGE");
        heavyParticles.add("CLOUD");
        heavyParticles.add("DRAGON_BREATH");
        heavyParticles.add("SPIT");
        heavyParticles.add("BUBBLE_COLUMN_UP");
        heavyParticles.add("CURRENT_DOWN");
        heavyParticles.add("FALLING_WATER");
        heavyParticles.add("CRIT");
        heavyParticles.add("CRIT_MAGIC");
        heavyParticles.add("SWEEP_ATTACK");
    }

    public void register() {
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
    }

    public void start() {
        if (!enabled || limiterTask != null) return;

        limiterTask = plugin.getServer().getScheduler().runTaskTimer(
                plugin, this::updateLimiter, 20L, 20L); // Every second

        plugin.getLogger().info("ParticleLimiter started");
    }

    public void stop() {
        if (limiterTask != null) {
            limiterTask.cancel();
            limiterTask = null;
        }
        // Leaves the per-player counters in place; they are cleared only when limiting ends inside
        // updateLimiter.
        isLimiting = false;
    }

    // ══ Limiter Logic ═════════════════════════════════════════════
    private void updateLimiter() {
        // This reuses the mob cap threshold. Hysteresis: with a threshold of 50, limiting starts
        // above 50 and stops below 40; in between the current state holds.
        double mspt = lagMonitor.getMetricsCollector().getCurrentMspt();

        // Start limiting when MSPT high, stop once it falls below 80% of the threshold
        if (mspt > config.getMobCapThreshold() && !isLimiting) {
            isLimiting = true;
        } else if (mspt < config.getMobCapThreshold() * 0.8 && isLimiting) {
            isLimiting = false;
            // Clearing drops particle, heavy-particle and teleport counts together, so all restart
            // from zero next time.
            playerParticleData.clear();
        }

        if (!isLimiting) return;

        // Decay particle counts each second
        for (Player player : plugin.getServer().getOnlinePlayers()) {
            // Entries are created here each second for online players. A player at the limit of
            // 100 regains 10 particles and one teleport per second.
            PlayerParticleData data =
                    playerParticleData.computeIfAbsent(
                            player.getUniqueId(), k -> new PlayerParticleData());

            // Reduce particle count tracking over time
            data.particleCount = Math.max(0, data.particleCount - 10);
            data.recentTeleports = Math.max(0, data.recentTeleports - 1);
        }
    }

    // ══ Teleport Interceptor ═══════════════════════════════════════
    @EventHandler
    public void onPlayerTeleport(PlayerTeleportEvent event) {
        // Teleports 1 to 4 are counted and allowed; the fifth is cancelled. The count decays by
        // one each second, and players without an entry yet are not tracked.
        if (!isLimiting) return;

        Player player = event.getPlayer();
        PlayerParticleData data = playerParticleData.get(player.getUniqueId());
        if (data != null && data.recentTeleports > 3) {
            event.setCancelled(true);
            return;
        }
        if (data != null) {
            data.recentTeleports++;
        }
    }

    /**
     * Check if particle spawn should be limited
     *
     * @return true if particle should be limited
     */
    public boolean shouldLimitParticle(Player player) {
        if (!isLimiting) return false;

        PlayerParticleData data =
                playerParticleData.computeIfAbsent(player.getUniqueId(), k -> new PlayerParticleData());

        if (data.particleCount >= PARTICLE_LIMIT_PER_PLAYER) {
            return true; // Limit
        }

        data.particleCount++;
        return false;
    }

    /**
     * Check if heavy particle should be limited
     */
    public boolean shouldLimitHeavyParticle(Player player) {
        if (!isLimiting) return false;

        // No entry means no heavy limit; unlike shouldLimitParticle, this does not create one.
        PlayerParticleData data = playerParticleData.get(player.getUniqueId());
        if (data == null) return false;

        if (data.heavyParticleCount >= HEAVY_PARTICLE_LIMIT) {
            return true;
        }

        data.heavyParticleCount++;
        return false;
    }

    public boolean isLimiting() {
        return isLimiting;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        if (enabled) start();
        else stop();
    }

    public boolean isEnabled() {
        return enabled;
    }

    // ══ Player Particle Data ══════════════════════════════════════
    private static class PlayerParticleData {
        int particleCount = 0;
        int heavyParticleCount = 0;
        int recentTeleports = 0;
    }
}
