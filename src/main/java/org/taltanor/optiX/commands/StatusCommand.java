/*
 * Reports the current milliseconds per tick and ticks per second from the lag monitor's metrics
 * collector, along with the display name of its current state.
 */
package org.taltanor.optiX.commands;

import org.bukkit.command.CommandSender;
import org.taltanor.optiX.OptiX;
import org.taltanor.optiX.monitoring.LagMonitor;

public class StatusCommand {
    private final OptiX plugin;

    public StatusCommand(OptiX plugin) {
        this.plugin = plugin;
    }

    public void execute(CommandSender sender, String[] args) {
        LagMonitor lagMonitor = plugin.getLagMonitor();
        // When no lag monitor exists, this message is the only output and nothing further is read.
        if (lagMonitor == null) {
            sender.sendMessage("Monitoring not available");
            return;
        }

        double mspt = lagMonitor.getMetricsCollector().getCurrentMspt();
        double tps = lagMonitor.getMetricsCollector().getCurrentTps();

        sender.sendMessage("Server Status:");
        // Both figures are rounded to two decimals, so 49.996 prints as 50.00.
        sender.sendMessage("MSPT: " + String.format("%.2f", mspt) + "ms");
        sender.sendMessage("TPS: " + String.format("%.2f", tps));
        sender.sendMessage("State: " + lagMonitor.getCurrentState().getDisplayName());
    }
}
