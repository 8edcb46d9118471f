/*
 * Builds a performance report for a command sender from whichever subsystems the plugin has
 * running. Server metrics with per-world entity counts, memory, chunk and governor sections are
 * each added only when their subsystem is non-null, while the configuration section is always
 * included. The text uses section-sign color codes and goes out as one string with embedded
 * newlines.
 */
package org.taltanor.optiX.commands;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.taltanor.optiX.OptiX;
import org.taltanor.optiX.config.OptiXConfig;
import org.taltanor.optiX.monitoring.LagMonitor;
import org.taltanor.optiX.performance.MemoryManager;

public class ReportCommand {

    private final OptiX plugin;

    public ReportCommand(OptiX plugin) {
        this.plugin = plugin;
    }

    /**
     * The lag monitor and memory manager are read once here; the config is used below without a
     * null check, so it must be present.
     */
    public void execute(CommandSender sender) {
        LagMonitor lm = plugin.getLagMonitor();
        MemoryManager mm = plugin.getMemoryManager();
        OptiXConfig config = plugin.getOptiXConfig();
        StringBuilder report = new StringBuilder();
        // A section sign followed by a code character sets the chat color, for example §6 gold
        // headers, §7 gray labels and §f white values.
        report.append("§6=== OptiX Performance Report ===\n");
        report.append("§7Generated: §f").append(LocalDateTime.now().format(DateTimeFormatter.ISO_LOCAL_DATE_TIME)).append("\n");
        report.append("§7Version: §f").append(plugin.getDescription().getVersion()).append("\n\n");

        if (lm != null) {
            report.append("§e--- Server Metrics ---\n");
            // MSPT and TPS are shown with two decimals, so 12.3456 prints as 12.35.
            report.append("  MSPT: §f").append(String.format("%.2f", lm.getMetricsCollector().getCurrentMspt())).append("ms\n");
            report.append("  Avg MSPT: §f").append(String.format("%.2f", lm.getMetricsCollector().getAverageMspt())).append("ms\n");
            report.append("  TPS: §f").append(String.format("%.2f", lm.getMetricsCollector().getCurrentTps())).append("\n");
            report.append("  State: ").append(lm.getCurrentState().getColoredName()).append("\n");
            report.append("  Players: §f").append(Bukkit.getOnlinePlayers().size()).append("\n\n");
            report.append("§e--- Entity Statistics ---\n");
            report.append("  Total Entities: §f").append(lm.getTileEntityTracker().getTotalEntityCount()).append("\n");
            report.append("  Total Tile Entities: §f").append(lm.getTileEntityTracker().getTotalTileEntityCount()).append("\n");

            // Lists every loaded world by name, with entity and tile entity counts looked up in
            // the tracker by that name.
            for (World world : Bukkit.getWorlds()) {
                report.append("  §7").append(world.getName()).append("§f: ");
                report.append(lm.getTileEntityTracker().getEntityCount(world.getName())).append(" entities, ");
                report.append(lm.getTileEntityTracker().getTileEntityCount(world.getName())).append(" tile\n");
            }
            report.append("\n");
        }

        if (mm != null) {
            report.append("§e--- Memory ---\n");
            report.append("  ").append(mm.getStats().getFormatted()).append("\n\n");
        }

        // The chunk manager and governor are fetched through their getters on each use rather than
        // held in locals; both sections are skipped when the getter returns null.
        if (plugin.getChunkManager() != null) {
            report.append("§e--- Chunks ---\n");
            report.append("  Tracked: §f").append(plugin.getChunkManager().getHeatMap().getTrackedChunkCount()).append("\n");
            report.append("  Pinned: §f").append(plugin.getChunkManager().getPinnedChunkCount()).append("\n\n");
        }

        if (plugin.getTickGovernor() != null) {
            report.append("§e--- Governor ---\n");
            report.append("  Active: §f").append(plugin.getTickGovernor().isActive() ? "Yes" : "No").append("\n");
            report.append("  Paused: §f").append(plugin.getTickGovernor().isPaused() ? "Yes" : "No").append("\n\n");
        }

        // Always printed; in the budget line, P, W and B carry the player-critical,
        // world-simulation and background governor budgets.
        report.append("§e--- Configuration ---\n");
        report.append("  Target MSPT: §f").append(config.getTargetMspt()).append("\n");
        report.append("  Budget: §fP=").append(config.getGovernorPlayerCriticalBudget())
                .append(" W=").append(config.getGovernorWorldSimulationBudget())
                .append(" B=").append(config.getGovernorBackgroundBudget()).append("\n");
        report.append("  Hostile Cap: §f").append(config.getMobCapHostile()).append("\n");
        report.append("  Passive Cap: §f").append(config.getMobCapPassive()).append("\n");

        // The whole report is sent in a single sendMessage call, and the newlines split it into
        // lines.
        sender.sendMessage(report.toString());
    }
}
