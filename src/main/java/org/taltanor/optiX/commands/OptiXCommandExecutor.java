/*
 * Entry point for the opt command. It checks the admin permission, strips the first argument, and
 * hands the rest to a fresh handler for status, chunk, entity or governor, or prints help.
 */
package org.taltanor.optiX.commands;

import java.util.Arrays;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.jetbrains.annotations.NotNull;
import org.taltanor.optiX.OptiX;

public class OptiXCommandExecutor implements CommandExecutor {
    private final OptiX plugin;

    public OptiXCommandExecutor(OptiX plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        // The permission check comes first, so even the help text is withheld from senders without
        // optix.admin.
        if (!sender.hasPermission("optix.admin")) {
            sender.sendMessage("You don't have permission.");
            // Returning true on every path stops Bukkit from also sending the command's usage
            // string, which it does when onCommand returns false.
            return true;
        }

        if (args.length == 0) {
            showHelp(sender);
            return true;
        }

        String subcommand = args[0].toLowerCase();
        // For "/opt chunk pin 4 9" the handler receives [pin, 4, 9]. With a single word it
        // receives an empty array, which the handlers treat as a usage request.
        String[] subargs = Arrays.copyOfRange(args, 1, args.length);

        switch (subcommand) {
            case "status":
                // A new handler is built per call and each keeps only the plugin reference, so
                // nothing carries over between invocations.
                new StatusCommand(plugin).execute(sender, subargs);
                break;
            case "chunk":
                new ChunkCommand(plugin).execute(sender, subargs);
                break;
            case "entity":
                new EntityCommand(plugin).execute(sender, subargs);
                break;
            case "governor":
                new GovernorCommand(plugin).execute(sender, subargs);
                break;
            case "help":
                showHelp(sender);
                break;
            default:
                sender.sendMessage("Unknown command.");
        }

        return true;
    }

    private void showHelp(CommandSender sender) {
        sender.sendMessage("OptiX Commands:");
        sender.sendMessage("/opt status - Server status");
        sender.sendMessage("/opt chunk info [x] [z] - Chunk info");
        sender.sendMessage("/opt chunk pin [x] [z] - Pin chunk");
        sender.sendMessage("/opt entity stats - Entity stats");
        sender.sendMessage("/opt governor pause - Pause optimization");
        sender.sendMessage("/opt governor resume - Resume optimization");
    }
}
