/*
 * Keeps references to the main plugin, its configuration and the shared LagMonitor, all supplied
 * through the constructor, for packet handling.
 */
package org.taltanor.optiX.packets;

import java.util.UUID;

import org.taltanor.optiX.OptiX;
import org.taltanor.optiX.config.OptiXConfig;
import org.taltanor.optiX.monitoring.LagMonitor;

public class PacketOptimizer {
    private final OptiX plugin;
    private final OptiXConfig config;
    private final LagMonitor lagMonitor;

    public PacketOptimizer(OptiX plugin, OptiXConfig config, LagMonitor lagMonitor,
                           PacketThrottleManager throttleManager) {
        this.plugin = plugin;
        this.config = config;
        this.lagMonitor = lagMonitor;
    }

    public void cleanupPlayer(UUID playerId) {
    }

    public void shutdown() {
    }
}
