/*
 * Pauses, resumes or reports the tick governor's state based on the first argument, sending one
 * confirmation line per call.
 */
package org.taltanor.optiX.commands;

import org.bukkit.command.CommandSender;
import org.taltanor.optiX.OptiX;
import org.taltanor.optiX.governor.TickGovernor;

public class GovernorCommand {
    private final OptiX plugin;

    public GovernorCommand(OptiX plugin) {
        this.plugin = plugin;
    }

    public void execute(CommandSender sender, String[] args) {
        if (args.length == 0) {
            sender.sendMessage("Usage: /opt governor [pause|resume|status]");
            return;
        }

        // The empty-args check runs before the governor lookup. With no words the usage text is
        // sent, and a missing governor is only reported once some word was given.
        String subcommand = args[0].toLowerCase();
        TickGovernor governor = plugin.getTickGovernor();

        if (governor == null) {
            sender.sendMessage("Governor not available");
            return;
        }

        switch (subcommand) {
            case "pause":
                governor.pause();
                sender.sendMessage("Governor paused");
                break;
            case "resume":
                governor.resume();
                sender.sendMessage("Governor resumed");
                break;
            case "status":
                // Status reads isPaused at the moment of the call and maps true to PAUSED and
                // false to ACTIVE.
                sender.sendMessage("Governor: " + (governor.isPaused() ? "PAUSED" : "ACTIVE"));
                break;
            default:
                sender.sendMessage("Unknown command");
        }
    }
}
