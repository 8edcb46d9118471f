/*
 * Tests chunk heat both on a running TestServer and in isolation. It covers events heating a
 * chunk, the timer decaying heat, and cold chunks being unloaded once more are tracked than
 * allowed. It also checks ChunkActivity's heat bands, ChunkHeatMap's cap and pruning, and which
 * degradation strategies are offered. Expected heats are traced by hand: a visit is worth 30,
 * redstone 20, and each band step 10.
 */
package org.taltanor.optiX;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.block.BlockRedstoneEvent;
import org.junit.jupiter.api.Test;
import org.taltanor.optiX.chunks.ChunkActivity;
import org.taltanor.optiX.chunks.ChunkHeatMap;
import org.taltanor.optiX.chunks.degradation.ChunkDegradationManager;

/** Chunk heat, decay and unloading, the degradation strategies, and the heat rules. */
class ChunksTest {
    /**
     * Warm-up off, an unload check every tick, decay halving heat each time, and one chunk kept,
     * so one tick is enough to show decay and unloading.
     */
    private static final String[] FAST_DECAY = {"warmup-seconds: 0", "chunks:", "  unload-check-interval-ticks: 1",
            "  heat-decay-rate: 0.5", "  max-kept: 1", "  tracking-radius: 16"};

    private static double heat(TestServer t, int x, int z) {
        return t.plugin.getChunkManager().getHeatMap().getHeat("world", x, z);
    }

    private static void fire(TestServer t, Event e) {
        t.server.getPluginManager().callEvent(e);
    }

    @Test
    void visitsRedstoneAndBlockChangesHeatAChunkAndTheTimerDecaysIt() throws Exception {
        try (TestServer t = TestServer.start(FAST_DECAY)) {
            Player bob = t.server.join("bob");
            // Block 165,165 lies in chunk 10,10, and entering it as a new chunk counts as a visit
            // worth 30.
            bob.move(new Location(t.world, 165, 64, 165));
            assertEquals(30, heat(t, 10, 10));
            // Block 161,161 is also in chunk 10,10, and the redstone event adds 20 on top of the
            // visit.
            fire(t, new BlockRedstoneEvent(t.world.getBlockAt(161, 64, 161)));
            assertEquals(50, heat(t, 10, 10));
            Block b = t.world.getBlockAt(170, 64, 170);
            // Alternating place and break on one block adds one update each time. Heat stays at 50
            // through the tenth update and reaches 60 on the eleventh, the block-update band edge.
            for (int i = 1; i <= 11; i++) {
                fire(t, i % 2 == 0 ? new BlockPlaceEvent(b) : new BlockBreakEvent(b));
                assertEquals(i <= 10 ? 50 : 60, heat(t, 10, 10), "block changes: " + i);
            }
            // One decay pass at rate 0.5 halves 60 to 30.
            t.tick(1);
            assertEquals(30, heat(t, 10, 10));
        }
    }

    @Test
    void pastMaxKeptOnlyColdUnpinnedChunksWithNothingNearbyAreUnloaded() throws Exception {
        try (TestServer t = TestServer.start(FAST_DECAY)) {
            t.tick(17); // spawn preload done
            // Block x*16 lies in chunk x, so chunks 20, 30, 40 and 50 each get a fresh activity
            // worth 30.
            for (int x : new int[] {20, 30, 40, 50}) fire(t, new BlockPlaceEvent(t.world.getBlockAt(x * 16, 64, 0)));
            assertEquals(List.of("Chunk pinned"), t.console("opt chunk pin 20 0"));
            t.world.spawnEntity(new Location(t.world, 31 * 16 + 8, 64, 8), EntityType.COW); // next to chunk 30
            t.tick(1); // 30 -> 15: none cold yet
            assertTrue(t.world.isChunkLoaded(40, 0));
            fire(t, new BlockPlaceEvent(t.world.getBlockAt(50 * 16, 64, 0))); // chunk 50 back to 30
            t.tick(1); // 7.5 for chunks 20, 30, 40; 15 for chunk 50; 4 tracked, 1 kept
            // Only chunk 40 is unloaded. Chunk 20 is pinned, chunk 30 has a cow in chunk 31 beside
            // it, and chunk 50 is warmer than the rest.
            assertFalse(t.world.isChunkLoaded(40, 0));
            assertTrue(t.world.isChunkLoaded(20, 0));
            assertTrue(t.world.isChunkLoaded(30, 0));
            assertTrue(t.world.isChunkLoaded(50, 0));
        }
    }

    /** Heat of a new activity (which counts as visited just now: 30) less those 30. */
    private static double parts(int blockUpdates, int entities, boolean redstone) {
        ChunkActivity a = new ChunkActivity();
        for (int i = 0; i < blockUpdates; i++) a.recordBlockUpdate();
        a.setEntityCount(entities);
        if (redstone) a.recordRedstoneActivity();
        // The 30 for the visit is subtracted, so only the block, entity and redstone parts remain.
        return a.calculateActivityHeat() - 30;
    }

    @Test
    void activityHeatBandsSwitchJustPastTheirEdges() {
        // Block updates score 0 up to 10, 10 from 11 to 100, and 20 from 101. Entities score 0 up
        // to 10, 10 from 11 to 50, and 20 from 51.
        assertEquals(0, parts(10, 0, false));
        assertEquals(10, parts(11, 0, false));
        assertEquals(10, parts(100, 0, false));
        assertEquals(20, parts(101, 0, false));
        assertEquals(0, parts(0, 10, false));
        assertEquals(10, parts(0, 11, false));
        assertEquals(10, parts(0, 50, false));
        assertEquals(20, parts(0, 51, false));
        assertEquals(60, parts(101, 51, true)); // every part at its top: 90, under the cap of 100
    }

    @Test
    void addedHeatIsCappedAndDecayDropsAChunkBelowATenth() {
        // A map built without a server, with a decay rate of 0.5.
        ChunkHeatMap map = new ChunkHeatMap(0.5);
        map.addHeat("w", 1, 1, 60);
        map.addHeat("w", 1, 1, 60);
        // 60 + 60 = 120 is capped at 100.
        assertEquals(100, map.getHeat("w", 1, 1));
        map.addHeat("w", 2, 2, 0.3);
        map.applyDecay();
        assertEquals(0.15, map.getHeat("w", 2, 2), 1e-9);
        assertEquals(2, map.getTrackedChunkCount());
        // 0.15 halves to 0.075, which is below 0.1, so the chunk is dropped: its heat reads 0 and
        // one chunk is left tracked. Chunk 1,1 goes 100 → 50 → 25.
        map.applyDecay();
        assertEquals(0, map.getHeat("w", 2, 2));
        assertEquals(1, map.getTrackedChunkCount());
        assertEquals(25, map.getHeat("w", 1, 1));
    }

    @Test
    void degradationOffersTheEnabledStrategiesInOrder() throws Exception {
        try (TestServer t = TestServer.start("warmup-seconds: 0")) {
            // The manager is built straight from the config rather than taken from the plug-in.
            ChunkDegradationManager m = new ChunkDegradationManager(t.plugin.getOptiXConfig());
            assertEquals(List.of("Random Ticks", "Mob AI", "Block Updates", "Hoppers"), m.getActiveStrategies());
            // Degrading chunk 0,0 at level 5 and then undoing it only has to finish without
            // throwing.
            assertDoesNotThrow(() -> {
                m.degrade("world", 0, 0, 5);
                m.undoDegrade("world", 0, 0);
            });
        }
        // Turning off mob-ai removes only "Mob AI", and the other strategies keep their order.
        try (TestServer t = TestServer.start("degradation:", "  mob-ai:", "    enabled: false")) {
            assertEquals(List.of("Random Ticks", "Block Updates", "Hoppers"),
                    new ChunkDegradationManager(t.plugin.getOptiXConfig()).getActiveStrategies());
        }
    }
}
