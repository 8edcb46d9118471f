/*
 * Runs a test server with an artificial sleep in each tick, so the lag monitor's measured MSPT
 * crosses the optimizers' thresholds, then checks what each optimizer leaves behind. The checks
 * cover hopper pulls, redstone gating, view distances, chunk unloads, the random tick game rule,
 * mob AI, item removal, scheduler flags, and teleport and particle limits. Timing is real, so
 * tests mostly wait on the measured MSPT through until and loadAbove instead of counting ticks.
 * All but one test start with W, so sampling begins on the first ticks.
 */
package org.taltanor.optiX;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.bukkit.GameRule;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.Hopper;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.taltanor.optiX.performance.ParticleLimiter;
import org.taltanor.optiX.performance.RedstoneController;

/** The optimizers the plug-in starts, driven by the load the server measures. */
class OptimizersTest {
    /**
     * A config line that turns off the monitor's warm-up; with the default warm-up the monitor
     * reports 0 MSPT at first, and no threshold would be crossed.
     */
    static final String W = "warmup-seconds: 0";

    /**
     * Used both as a wait condition and in failure messages, so a timeout shows how far the load
     * got.
     */
    static double mspt(TestServer t) {
        return t.plugin.getLagMonitor().getMetricsCollector().getCurrentMspt();
    }

    /** Ticks (at most 80) until the condition holds. */
    static void until(TestServer t, BooleanSupplier c) {
        // The condition is checked before each tick, so one that already holds costs no tick.
        for (int i = 0; i < 80 && !c.getAsBoolean(); i++) t.tick(1);
        // The condition is checked again after the loop, so the test fails if the 80th tick still
        // did not meet it.
        assertTrue(c.getAsBoolean(), "not reached, MSPT " + mspt(t));
    }

    /** Sleeps 30 ms a tick until the measured MSPT is above the given level. */
    static void loadAbove(TestServer t, double level) {
        // A 30 ms sleep keeps each tick above the 20 ms levels passed in, but the rolling mean
        // climbs over several ticks, so the helper waits instead of ticking a fixed count.
        t.load(30);
        until(t, () -> mspt(t) > level);
    }

    static Item drop(World w, double x, double z) {
        // Each drop is a stack of three diamonds at height 64; SpawnTest also uses it to fill a
        // chunk with items.
        return w.dropItem(new Location(w, x, 64, z), new ItemStack(Material.DIAMOND, 3));
    }

    @Test
    void hopperPullsItemsWithinFourBlocksWhileHealthyAndNothingUnderLoad() throws Exception {
        try (TestServer t = TestServer.start(W)) {
            t.world.getBlockAt(5, 64, 5).setType(Material.HOPPER);
            // Both items lie along z from the hopper at 5, 5: z 9 is 4 blocks away and z 10 is 5,
            // so the four-block pull radius includes its edge.
            Item near = drop(t.world, 5, 9), far = drop(t.world, 5, 10); // 4 and 5 blocks away
            t.tick(19);
            assertFalse(near.isDead());
            t.tick(1); // first run after 20 ticks
            assertTrue(near.isDead());
            assertFalse(far.isDead());
            // The whole stack of three lands in the first slot, so the pull moves the stack as one
            // item.
            ItemStack[] slots = ((Hopper) t.world.getBlockAt(5, 64, 5).getState()).getInventory().getContents();
            assertEquals(Material.DIAMOND, slots[0].getType());
            assertEquals(3, slots[0].getAmount());

            // Under load the pull does nothing: an item one block off the hopper on each axis is
            // still there after 5 ticks.
            loadAbove(t, 20);
            Item late = drop(t.world, 6, 6);
            t.tick(5);
            assertFalse(late.isDead());
        }
    }

    @Test
    void redstoneThrottlesAboveThresholdAndThenWiresRunEveryOtherTick() throws Exception {
        try (TestServer t = TestServer.start(W)) {
            RedstoneController rc = t.plugin.getRedstoneController();
            // The stone next to the wire checks that only wire is gated; stone is processed in
            // every state.
            Block wire = t.world.getBlockAt(3, 64, 3), stone = t.world.getBlockAt(4, 64, 3);
            wire.setType(Material.REDSTONE_WIRE);
            stone.setType(Material.STONE);
            t.tick(20);
            assertFalse(rc.isThrottling());
            assertTrue(rc.shouldProcessBlock(wire) && rc.shouldProcessBlock(stone));

            loadAbove(t, 20);
            // One more tick lets the controller act on the raised MSPT before the checks.
            t.tick(1);
            assertTrue(rc.isThrottling());
            assertTrue(t.logged("RedstoneController: High MSPT detected"));
            assertTrue(rc.shouldProcessBlock(stone));
            // Wires run on alternate ticks. The test records this tick's answer without assuming
            // which parity runs, then expects the opposite answer and then the same one again.
            boolean first = rc.shouldProcessBlock(wire);
            t.tick(1);
            assertNotEquals(first, rc.shouldProcessBlock(wire));
            t.tick(1);
            assertEquals(first, rc.shouldProcessBlock(wire));

            t.load(0);
            // The controller's normal level includes 20 itself, so the wait ends at 20 or below.
            until(t, () -> mspt(t) <= 20);
            t.tick(1);
            assertFalse(rc.isThrottling());
            assertTrue(t.logged("RedstoneController: MSPT normalized, disabling throttling"));
            assertTrue(rc.shouldProcessBlock(wire));
        }
    }

    @Test
    void viewDistanceLoweredUnderLoadRestoredWhenHealthyAndResetOnDisable() throws Exception {
        try (TestServer t = TestServer.start(W)) {
            Player a = t.server.join("a");
            t.tick(10);
            t.load(40);
            t.tick(30); // tick 40: the timer sees MSPT ~40
            assertEquals(6, a.getViewDistance()); // 10 lowered by at most 4, min-distance 4
            Player b = t.server.join("b");
            t.tick(40); // tick 80, still loaded: b's first update
            assertEquals(6, b.getViewDistance());
            t.load(0);
            Thread.sleep(500); // a's update at tick 40 is now over 2 s old (40 ticks of >= 40 ms), b's is not
            t.tick(40); // tick 120, healthy
            assertEquals(10, a.getViewDistance());
            assertEquals(6, b.getViewDistance()); // its 2 s gate has not passed yet
            // Disabling the plug-in restores b to 10 at once, even though b's 2 s gate has not
            // passed.
            t.server.disablePlugin(t.plugin);
            assertEquals(10, b.getViewDistance());
        }
    }

    @Test
    void viewDistanceNeverGoesBelowMinDistance() throws Exception {
        // The extra lines nest min-distance 8 under player-view-distance. The same ~40 ms load
        // would lower 10 to 6, so the floor of 8 wins.
        try (TestServer t = TestServer.start(W, "player-view-distance:", "  min-distance: 8")) {
            Player a = t.server.join("a");
            t.tick(10);
            t.load(40);
            t.tick(30);
            assertEquals(8, a.getViewDistance());
        }
    }

    @Test
    void memoryCheckWarnsAndUnloadsOnlyEmptyChunksFarFromSpawnAndPlayers() throws Exception {
        // A negative threshold percent puts any heap use above the threshold, so the first check
        // always warns and unloads.
        try (TestServer t = TestServer.start(W, "memory-management:", "  threshold-percent: -20")) {
            World w = t.world;
            // Chunk 20, 0 spans x 320 to 335, so its nearest edge is 320 blocks from spawn.
            w.getChunkAt(20, 0); // empty, 320 blocks from spawn
            w.getBlockAt(325, 64, 5).setType(Material.STONE); // a player's edit there, not saved yet
            // z 485 lies in chunk 30, since 485 / 16 is about 30.3.
            drop(w, 5, 485); // far chunk (0, 30) holding an item
            w.getChunkAt(-31, 0); // far and empty, but a player stands 26 blocks from it
            t.server.join("bob").move(new Location(w, -470, 64, 0));
            t.tick(99);
            assertFalse(t.logged("Memory usage high:"));
            t.tick(1); // the check runs every 100 ticks
            assertTrue(t.logged("Memory usage high:"));
            assertFalse(w.isChunkLoaded(20, 0));
            // Loading the chunk again brings back the stone, so the edit made before the check was
            // written out.
            assertEquals(Material.STONE, w.getChunkAt(20, 0).getBlock(5, 64, 5).getType()); // saved before the unload
            // A chunk near spawn, the chunk holding an item, and the chunk near a player all stay
            // loaded.
            assertTrue(w.isChunkLoaded(2, 2) && w.isChunkLoaded(0, 30) && w.isChunkLoaded(-31, 0));
            assertTrue(t.plugin.getMemoryManager().getStats().getFormatted().startsWith("Heap: "));
        }
    }

    @Test
    void budgetEnforcerSetsRandomTickSpeedAndStopsAiOnlyInChunksOfMoreThanFiftyEntities() throws Exception {
        try (TestServer t = TestServer.start("warmup-seconds: 1")) {
            t.tick(20);
            Thread.sleep(1000); // past the warm-up, the slow first ticks are out of the 20-tick window
            List<Mob> crowd = new ArrayList<>(), group = new ArrayList<>();
            // 51 zombies at 40, 40 fill chunk 2, 2, one past the limit of fifty. 50 zombies at
            // -40, -40 fill chunk -3, -3, exactly at the limit.
            for (int i = 0; i < 51; i++) crowd.add((Mob) t.world.spawnEntity(new Location(t.world, 40, 64, 40), EntityType.ZOMBIE));
            for (int i = 0; i < 50; i++) group.add((Mob) t.world.spawnEntity(new Location(t.world, -40, 64, -40), EntityType.ZOMBIE));
            t.tick(20);
            // While healthy, the speed stays at 3 and every mob keeps its AI.
            assertEquals(3, t.world.getGameRuleValue(GameRule.RANDOM_TICK_SPEED));
            assertTrue(crowd.stream().allMatch(Mob::getAI));
            t.load(25); // ticks of 25 ms at 20 TPS: past monitoring.target-mspt and 40% of 50 ms, under 75%
            // A 25 ms tick plus a 25 ms sleep makes a 50 ms cycle, about 20 TPS. MSPT rises while
            // TPS holds.
            for (int i = 0; i < 40; i++) {
                t.tick(1);
                Thread.sleep(25);
            }
            // In this band only the random tick speed is lowered, to 1; AI is left alone.
            assertEquals(1, t.world.getGameRuleValue(GameRule.RANDOM_TICK_SPEED));
            assertTrue(crowd.stream().allMatch(Mob::getAI));
            t.load(45);
            // 37.5 ms is 75% of 50 ms, the level at which AI is stopped in crowded chunks.
            until(t, () -> mspt(t) > 37.5);
            t.tick(1);
            assertTrue(crowd.stream().noneMatch(Mob::getAI));
            // Only the chunk with more than fifty entities loses AI; the chunk holding exactly
            // fifty keeps it.
            assertTrue(group.stream().allMatch(Mob::getAI));
            t.load(0);
            until(t, () -> mspt(t) <= 16.2); // 90% of the target: enforcement ends and gives both back
            t.tick(1);
            assertEquals(3, t.world.getGameRuleValue(GameRule.RANDOM_TICK_SPEED));
            assertTrue(crowd.stream().allMatch(Mob::getAI));
        }
    }

    @Test
    void itemOptimizerRemovesItemsOutsideEveryPlayersViewSquareUnderLoad() throws Exception {
        try (TestServer t = TestServer.start(W)) {
            t.server.join("bob").setClientViewDistance(4); // a square of 64 blocks around 0, 0
            t.tick(20); // the slow first ticks leave the 20-tick window
            // The corner item sits exactly on the square's edge at 64, -64 and is kept. The item
            // at x 65 is one block past the edge and is removed.
            Item corner = drop(t.world, 64, -64), inside = drop(t.world, 10, 30), outside = drop(t.world, 65, 0);
            World other = t.server.createWorld("other", World.Environment.NORMAL);
            // An item in a world with no players is left alone, even far from any player.
            Item alone = drop(other, 500, 500);
            t.tick(20);
            assertFalse(outside.isDead());
            loadAbove(t, 20);
            t.tick(10);
            // Under load, the item past the square is removed within ten ticks.
            assertTrue(outside.isDead());
            assertFalse(corner.isDead() || inside.isDead() || alone.isDead());
        }
    }

    @Test
    void schedulersOptimizeAboveThresholdHoldInTheBandAndStopBelowEightyPercent() throws Exception {
        try (TestServer t = TestServer.start(W)) {
            OptiX p = t.plugin;
            // The four schedulers share one band: they start above 20 ms and stop only below 16
            // ms.
            List<BooleanSupplier> on = List.of(p.getProjectileTickManager()::isOptimizing,
                    p.getVehicleProcessor()::isOptimizing, p.getEntityAIOptimizer()::isOptimizing,
                    p.getBlockEntityTickScheduler()::isOptimizing);
            loadAbove(t, 20);
            t.tick(10);
            on.forEach(s -> assertTrue(s.getAsBoolean()));
            t.load(17); // ticks of 17 ms and more: MSPT stays above 16, 80% of the threshold
            t.tick(30);
            assertTrue(mspt(t) > 16);
            on.forEach(s -> assertTrue(s.getAsBoolean()));
            t.load(0);
            until(t, () -> mspt(t) < 16);
            t.tick(10);
            on.forEach(s -> assertFalse(s.getAsBoolean()));
        }
    }

    @Test
    void enablingARunningPartSchedulesNoSecondTask() throws Exception {
        try (TestServer t = TestServer.start(W)) {
            OptiX p = t.plugin;
            // Every part below is already running when the server starts, so enabling it again
            // must leave the pending task count unchanged.
            int before = t.server.getScheduler().getPendingCount();
            p.getHopperBatcher().setEnabled(true);
            p.getItemEntityOptimizer().setEnabled(true);
            p.getMemoryManager().setEnabled(true);
            p.getRedstoneController().setEnabled(true);
            p.getTickBudgetEnforcer().setEnabled(true);
            assertEquals(before, t.server.getScheduler().getPendingCount());
        }
    }

    @Test
    void particleLimiterCancelsTheFifthTeleportAndCapsParticlesUnderLoad() throws Exception {
        try (TestServer t = TestServer.start(W)) {
            ParticleLimiter pl = t.plugin.getParticleLimiter();
            Player bob = t.server.join("bob");
            Location to = new Location(t.world, 3, 64, 3);
            t.tick(20);
            // While healthy, 150 calls of each check limit nothing, and five teleports all pass.
            for (int i = 0; i < 150; i++) assertFalse(pl.shouldLimitParticle(bob) || pl.shouldLimitHeavyParticle(bob));
            for (int i = 0; i < 5; i++) assertTrue(bob.teleport(to));

            loadAbove(t, 20);
            t.tick(20); // one run of the 20-tick timer under load
            for (int i = 0; i < 4; i++) assertTrue(bob.teleport(to));
            // Under load, four teleports pass and the fifth is cancelled.
            assertFalse(bob.teleport(to));
            t.tick(20); // one teleport back each second
            assertTrue(bob.teleport(to));
            assertFalse(bob.teleport(to));
            for (int i = 0; i < 100; i++) assertFalse(pl.shouldLimitParticle(bob));
            // The light-particle limit allows 100 calls and then limits. The heavy-particle limit,
            // counted separately, allows 20.
            assertTrue(pl.shouldLimitParticle(bob));
            for (int i = 0; i < 20; i++) assertFalse(pl.shouldLimitHeavyParticle(bob));
            assertTrue(pl.shouldLimitHeavyParticle(bob));
        }
    }
}
