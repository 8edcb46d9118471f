/*
 * Reloads the plugin's configuration on command, then restarts each optional subsystem, telling
 * the sender before and after.
 */
package org.taltanor.optiX.commands;

import org.bukkit.command.CommandSender;
import org.taltanor.optiX.OptiX;
import org.taltanor.optiX.config.OptiXConfig;

public class ReloadCommand {

    private final OptiX plugin;

    public ReloadCommand(OptiX plugin) {
        this.plugin = plugin;
    }

    public void execute(CommandSender sender) {
        sender.sendMessage("Reloading OptiX configuration...");

        OptiXConfig config = plugin.getOptiXConfig();
        // The config is reloaded before any subsystem below is restarted, so they start after the
        // new config has been loaded.
        config.reload();

        // Each subsystem may be absent, so it is skipped when its getter returns null; the
        // monitors and managers are stopped then started, while the hopper batcher and redstone
        // controller each get a single reload call.
        if (plugin.getLagMonitor() != null) {
            plugin.getLagMonitor().stop();
            plugin.getLagMonitor().start();
        }

        if (plugin.getTickGovernor() != null) {
            plugin.getTickGovernor().stop();
            plugin.getTickGovernor().start();
        }

        if (plugin.getHopperBatcher() != null) {
            plugin.getHopperBatcher().reload();
        }

        if (plugin.getRedstoneController() != null) {
            plugin.getRedstoneController().reload();
        }

        if (plugin.getPlayerViewDistanceManager() != null) {
            plugin.getPlayerViewDistanceManager().stop();
            plugin.getPlayerViewDistanceManager().start();
        }

        if (plugin.getMemoryManager() != null) {
            plugin.getMemoryManager().stop();
            plugin.getMemoryManager().start();
        }

        if (plugin.getMobCapManager() != null) {
            // The mob cap manager is restarted by switching enabled off and then back on.
            plugin.getMobCapManager().setEnabled(false);
            plugin.getMobCapManager().setEnabled(true);
        }

        sender.sendMessage("OptiX reloaded successfully.");
    }
}
