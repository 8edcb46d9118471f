/*
 * Handles the chunk subcommand. It reads a subcommand word and two integer chunk coordinates, then
 * either reports that chunk's heat from the chunk manager's heat map or pins or unpins the chunk
 * through the chunk manager. Each call answers the sender with a single message.
 */
package org.taltanor.optiX.commands;

import org.bukkit.command.CommandSender;
import org.taltanor.optiX.OptiX;
import org.taltanor.optiX.chunks.ChunkManager;

public class ChunkCommand {
    private final OptiX plugin;

    public ChunkCommand(OptiX plugin) {
        this.plugin = plugin;
    }

    public void execute(CommandSender sender, String[] args) {
        // This branch runs with an empty array when only "chunk" was typed, because the dispatcher
        // strips the first word before calling here.
        if (args.length == 0) {
            sender.sendMessage("Usage: /opt chunk [info|pin|unpin] [x] [z]");
            return;
        }

        // Lower-casing lets INFO or Pin match the lower-case case labels.
        String subcommand = args[0].toLowerCase();
        ChunkManager chunkManager = plugin.getChunkManager();

        switch (subcommand) {
            case "info":
                // Each branch needs both x and z, and any words after the third are ignored.
                if (args.length < 3) {
                    sender.sendMessage("Usage: /opt chunk info <x> <z>");
                    return;
                }
                try {
                    int x = Integer.parseInt(args[1]);
                    int z = Integer.parseInt(args[2]);
                    // Coordinates are passed as given and the world name is fixed. So "info 3 -7"
                    // asks about chunk 3,-7 in the world named world, wherever the sender is.
                    double heat = chunkManager.getHeatMap().getHeat("world", x, z);
                    sender.sendMessage("Chunk " + x + "," + z + " heat: " + String.format("%.1f", heat));
                } catch (NumberFormatException e) {
                    sender.sendMessage("Invalid coordinates");
                }
                break;
            case "pin":
                if (args.length < 3) {
                    sender.sendMessage("Usage: /opt chunk pin <x> <z>");
                    return;
                }
                try {
                    int x = Integer.parseInt(args[1]);
                    int z = Integer.parseInt(args[2]);
                    chunkManager.pinChunk("world", x, z);
                    sender.sendMessage("Chunk pinned");
                } catch (NumberFormatException e) {
                    sender.sendMessage("Invalid coordinates");
                }
                break;
            case "unpin":
                if (args.length < 3) {
                    sender.sendMessage("Usage: /opt chunk unpin <x> <z>");
                    return;
                }
                try {
                    int x = Integer.parseInt(args[1]);
                    int z = Integer.parseInt(args[2]);
                    chunkManager.unpinChunk("world", x, z);
                    sender.sendMessage("Chunk unpinned");
                } catch (NumberFormatException e) {
                    sender.sendMessage("Invalid coordinates");
                }
                break;
            default:
                sender.sendMessage("Unknown command");
        }
    }
}
