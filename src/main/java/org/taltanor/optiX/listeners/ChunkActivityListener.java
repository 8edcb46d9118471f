/*
 * Every handler follows the same read-modify-write cycle on a shared ChunkHeatMap. It looks up the
 * chunk's ChunkActivity by world name and chunk x/z, or starts a fresh one if the map has none. It
 * then bumps one counter, overwrites the entity count from the live chunk, and hands the object
 * back to the map. All handlers run at MONITOR priority, so they see events after other listeners
 * have decided them. Only the redstone handler leaves out ignoreCancelled.
 */
package org.taltanor.optiX.listeners;

import org.bukkit.Chunk;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.block.BlockRedstoneEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.taltanor.optiX.chunks.ChunkActivity;
import org.taltanor.optiX.chunks.ChunkHeatMap;

/**
 * Feeds the heat map: player visits, block changes and redstone activity heat the chunk they
 * happen in.
 */
public class ChunkActivityListener implements Listener {
    /**
     * The one map every handler reads from and writes back to; the caller owns it and may share it
     * with other readers.
     */
    private final ChunkHeatMap heatMap;

    public ChunkActivityListener(ChunkHeatMap heatMap) {
        this.heatMap = heatMap;
    }

    /**
     * Only a move into another chunk counts as a visit.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerMove(PlayerMoveEvent event) {
        Chunk from = event.getFrom().getChunk();
        Chunk to = event.getTo().getChunk();
        // Chunk x, z and world identity decide whether the player stayed put. For example, walking
        // from block x 165 to 170 stays in chunk 10 (165 >> 4 = 10) and records nothing.
        if (from.getX() == to.getX() && from.getZ() == to.getZ() && from.getWorld() == to.getWorld()) return;
        // The visit is credited to the destination chunk, not the one being left.
        ChunkActivity activity = activityOf(to);
        activity.recordVisit();
        record(to, activity);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockPlace(BlockPlaceEvent event) {
        recordBlockUpdate(event.getBlock().getChunk());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent event) {
        recordBlockUpdate(event.getBlock().getChunk());
    }

    /**
     * Unlike the other handlers, this one does not set ignoreCancelled, so it reacts to every
     * redstone event it receives.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onBlockRedstone(BlockRedstoneEvent event) {
        Chunk chunk = event.getBlock().getChunk();
        ChunkActivity activity = activityOf(chunk);
        activity.recordRedstoneActivity();
        record(chunk, activity);
    }

    private void recordBlockUpdate(Chunk chunk) {
        ChunkActivity activity = activityOf(chunk);
        activity.recordBlockUpdate();
        record(chunk, activity);
    }

    private ChunkActivity activityOf(Chunk chunk) {
        ChunkActivity activity = heatMap.getActivity(chunk.getWorld().getName(), chunk.getX(), chunk.getZ());
        // A fresh activity is not stored here; it only enters the map once record passes it to
        // recordActivity.
        return activity != null ? activity : new ChunkActivity();
    }

    private void record(Chunk chunk, ChunkActivity activity) {
        // The entity count is replaced with the chunk's current count on every record, not added
        // up.
        activity.setEntityCount(chunk.getEntities().length);
        heatMap.recordActivity(chunk.getWorld().getName(), chunk.getX(), chunk.getZ(), activity);
    }
}
