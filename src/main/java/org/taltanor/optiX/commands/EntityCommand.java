/*
 * Prints the total entity and tile entity counts read from the lag monitor's tile entity tracker,
 * and ignores any arguments.
 */
package org.taltanor.optiX.commands;

import org.bukkit.command.CommandSender;
import org.taltanor.optiX.OptiX;
import org.taltanor.optiX.monitoring.LagMonitor;

public class EntityCommand {
    private final OptiX plugin;

    public EntityCommand(OptiX plugin) {
        this.plugin = plugin;
    }

    public void execute(CommandSender sender, String[] args) {
        LagMonitor lagMonitor = plugin.getLagMonitor();
        // Without a lag monitor there is no tracker to query, so the command answers and returns
        // before touching it.
        if (lagMonitor == null) {
            sender.sendMessage("Monitoring not available");
            return;
        }

        int entities = lagMonitor.getTileEntityTracker().getTotalEntityCount();
        int tileEntities = lagMonitor.getTileEntityTracker().getTotalTileEntityCount();

        sender.sendMessage("Entity Statistics:");
        sender.sendMessage("Total Entities: " + entities);
        sender.sendMessage("Total Tile Entities: " + tileEntities);
    }
}
