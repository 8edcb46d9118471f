/*
 * Spawns mobs with explicit spawn reasons on a loaded test server and checks which spawns the
 * plug-in cancels. Under high MSPT, the mob cap limits spawner and breeding spawns, and a periodic
 * recount covers every world. Under low TPS, the spawn throttle blocks phantoms and gathers
 * natural spawns into invisible marker armour stands. It releases those mobs at their own places
 * when a player comes near, or lets them expire. The helpers count survivors by type and collect
 * their x positions, so tests can check where mobs come back.
 */
package org.taltanor.optiX;

import static org.bukkit.entity.EntityType.CAVE_SPIDER;
import static org.bukkit.entity.EntityType.CREEPER;
import static org.bukkit.entity.EntityType.HORSE;
import static org.bukkit.entity.EntityType.PHANTOM;
import static org.bukkit.entity.EntityType.SKELETON;
import static org.bukkit.entity.EntityType.ZOMBIE;
import static org.bukkit.event.entity.CreatureSpawnEvent.SpawnReason.BREEDING;
import static org.bukkit.event.entity.CreatureSpawnEvent.SpawnReason.CHUNK_GEN;
import static org.bukkit.event.entity.CreatureSpawnEvent.SpawnReason.NATURAL;
import static org.bukkit.event.entity.CreatureSpawnEvent.SpawnReason.SPAWNER;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.event.entity.CreatureSpawnEvent.SpawnReason;
import org.junit.jupiter.api.Test;

/** The mob cap and the spawn throttle (aggregation into proxies), with their rules. */
class SpawnTest {
    /**
     * One config argument holding a block header and a newline. Later arguments indented four
     * spaces become keys of mob-spawn-throttle.
     */
    private static final String THROTTLE = "degradation:\n  mob-spawn-throttle:";

    /** Spawns as the server would; a cancelled spawn comes back dead. */
    private static boolean spawned(TestServer t, EntityType type, SpawnReason reason, double x, double z) {
        // The spawn goes through world.spawn with a reason, so the plug-in's listener sees it as a
        // normal spawn. The test reads a cancelled spawn from isDead.
        return !t.world.spawn(new Location(t.world, x, 64, z), type, reason).isDead();
    }

    private static List<Entity> all(TestServer t, EntityType type) {
        return t.world.getEntities().stream().filter(e -> e.getType() == type).toList();
    }

    private static Set<Double> xs(TestServer t, EntityType type) {
        // A set collapses duplicate x values, so tests pair it with a count from all.
        return all(t, type).stream().map(e -> e.getLocation().getX()).collect(Collectors.toSet());
    }

    @Test
    void underLoadSpawnerAndBreedingSpawnsPastTheFlooredCapsAreCancelled() throws Exception {
        // Caps of 5 show the floor at work: 200 spawns of each kind pass before any is cancelled.
        try (TestServer t = TestServer.start("warmup-seconds: 0", "mob-cap:", "  hostile-cap: 5", "  passive-cap: 5")) {
            t.load(30);
            t.tick(25); // MSPT ~30 >= threshold 20
            // neither type is in the spawn throttle's set, so only the cap decides
            for (int i = 1; i <= 200; i++) { // the caps of 5 are raised to the floor of 200
                assertTrue(spawned(t, CAVE_SPIDER, SPAWNER, 8, 8), "spider " + i);
                assertTrue(spawned(t, HORSE, BREEDING, 8, 8), "horse " + i);
            }
            // The 201st spawner spider and the 201st bred horse are cancelled.
            assertFalse(spawned(t, CAVE_SPIDER, SPAWNER, 8, 8));
            assertFalse(spawned(t, HORSE, BREEDING, 8, 8));
            // NATURAL and CHUNK_GEN spawns are not capped, even past the count.
            assertTrue(spawned(t, CAVE_SPIDER, NATURAL, 8, 8));
            assertTrue(spawned(t, CAVE_SPIDER, CHUNK_GEN, 8, 8));
            t.world.getEntities().forEach(Entity::remove); // the mobs die; counts drop only at a recount under load
            t.load(0);
            t.tick(30); // healthy again
            // Once healthy, the cap no longer applies, even though the stale counts were never
            // recounted.
            assertTrue(spawned(t, CAVE_SPIDER, SPAWNER, 8, 8));
            assertTrue(spawned(t, HORSE, BREEDING, 8, 8));
        }
    }

    @Test
    void recountsLeaveItemsOutAndCoverTheNether() throws Exception {
        try (TestServer t = TestServer.start("warmup-seconds: 0")) {
            World nether = t.server.createWorld("nether", World.Environment.NETHER);
            Location here = new Location(nether, 8, 64, 8);
            // 200 items in the overworld check that items are not counted as mobs.
            for (int i = 0; i < 200; i++) OptimizersTest.drop(t.world, 8, 8);
            t.load(30);
            t.tick(25);
            for (int i = 0; i < 200; i++) assertFalse(nether.spawn(here, CAVE_SPIDER, SPAWNER).isDead());
            // Spawns in the nether are capped too; the 201st is cancelled.
            assertTrue(nether.spawn(here, CAVE_SPIDER, SPAWNER).isDead());
            nether.getEntities().forEach(Entity::remove);
            t.tick(100); // the recount under load, every 100 ticks
            // After the mobs are removed and the recount runs, the nether's count drops and
            // spawning resumes.
            assertFalse(nether.spawn(here, CAVE_SPIDER, SPAWNER).isDead());
            assertTrue(spawned(t, CAVE_SPIDER, SPAWNER, 8, 8)); // the 200 items are no hostile mobs
        }
    }

    @Test
    void phantomsAreBlockedUnderLowTpsAndNaturalSpawnsGatherIntoAProxy() throws Exception {
        // Proxies expire after 10 ticks, and max-drop 0 drops no spawn, so every gathered mob is
        // either released or lost with its proxy.
        try (TestServer t = TestServer.start("warmup-seconds: 0", THROTTLE, "    aggregate-proxy-expire-ticks: 10", "    max-drop: 0")) {
            t.tick(30); // TPS sampled over 20 warm ticks
            assertTrue(spawned(t, PHANTOM, NATURAL, 0, 0));
            assertTrue(spawned(t, ZOMBIE, NATURAL, 40, 40)); // healthy TPS: nothing is gathered
            t.world.getEntities().forEach(Entity::remove);
            t.load(65);
            t.tick(25); // TPS ~15 < tps-threshold 18
            // At low TPS every natural phantom spawn is cancelled, not gathered.
            assertFalse(spawned(t, PHANTOM, NATURAL, 0, 0));
            for (int i = 0; i < 3; i++) {
                // One group at x 100 to 104, z 100 to 102, the other at x -300 to -302, z 8. Each
                // spawn is cancelled and held for its group's proxy.
                assertFalse(spawned(t, ZOMBIE, NATURAL, 100 + 2 * i, 100 + i));
                assertFalse(spawned(t, ZOMBIE, NATURAL, -300 - i, 8));
            }
            t.tick(2); // aggregate-window-ticks
            List<Entity> stands = all(t, EntityType.ARMOR_STAND);
            assertEquals(2, stands.size());
            assertEquals(0, all(t, ZOMBIE).size());
            ArmorStand near = (ArmorStand) stands.stream().filter(s -> s.getLocation().getX() > 0).findFirst().get();
            assertEquals(102, near.getLocation().getX(), 1e-9);
            // The proxy stands at the mean of its group: x (100 + 102 + 104) / 3 = 102 and z (100
            // + 101 + 102) / 3 = 101.
            assertEquals(101, near.getLocation().getZ(), 1e-9);
            assertFalse(near.isVisible());
            assertTrue(near.isMarker());
            assertEquals("optiX-proxy", near.getCustomName());

            t.server.join("bob").move(new Location(t.world, 110, 64, 110));
            // A player 8 blocks from the near proxy makes it release its three zombies on the next
            // tick.
            t.tick(1);
            // released with reason CUSTOM: a NATURAL one would be gathered again and not be here
            assertEquals(Set.of(100.0, 102.0, 104.0), xs(t, ZOMBIE));
            assertEquals(3, all(t, ZOMBIE).size());
            // The proxy is removed once it has released its zombies.
            assertTrue(near.isDead());
            t.tick(10); // aggregate-proxy-expire-ticks: the far proxy goes, releasing nothing
            assertEquals(0, all(t, EntityType.ARMOR_STAND).size());
            assertEquals(3, all(t, ZOMBIE).size());

            // x 200 to 202 at z 200 lie in chunk 12, 12, since 200 / 16 is 12.5.
            for (int i = 0; i < 3; i++) assertFalse(spawned(t, ZOMBIE, NATURAL, 200 + i, 200));
            t.tick(2);
            assertEquals(1, all(t, EntityType.ARMOR_STAND).size());
            t.world.unloadChunk(12, 12); // the proxy's chunk; it is not saved with it
            t.world.getChunkAt(12, 12);
            // Reloading the chunk brings no proxy back.
            assertEquals(0, all(t, EntityType.ARMOR_STAND).size());
        }
    }

    @Test
    void fewerNaturalSpawnsThanTheMinCountComeBackAtTheirOwnPlaces() throws Exception {
        // Two spawns are fewer than the minimum needed for a proxy, so no proxy is made.
        try (TestServer t = TestServer.start("warmup-seconds: 0", THROTTLE, "    max-drop: 0")) {
            t.load(65);
            t.tick(25); // TPS ~15: natural spawns are gathered, released ones are not dropped
            assertFalse(spawned(t, SKELETON, NATURAL, 40, 40));
            assertFalse(spawned(t, SKELETON, NATURAL, 45, 35));
            t.tick(2);
            // Both skeletons come back at their own spawn points rather than at a shared one.
            assertEquals(Set.of(40.0, 45.0), xs(t, SKELETON));
            assertEquals(2, all(t, SKELETON).size());
            assertEquals(0, all(t, EntityType.ARMOR_STAND).size());
        }
    }

    @Test
    void blacklistedAndNotWhitelistedTypesSpawnUntouched() throws Exception {
        // A creeper is not whitelisted and spawns. A skeleton is whitelisted but blacklisted, and
        // the blacklist wins. Only the zombie is gathered.
        try (TestServer t = TestServer.start("warmup-seconds: 0", THROTTLE, "    whitelist: [ZOMBIE, SKELETON]", "    blacklist: [SKELETON]")) {
            t.load(65);
            t.tick(25);
            assertTrue(spawned(t, CREEPER, NATURAL, 40, 40));
            assertTrue(spawned(t, SKELETON, NATURAL, 40, 40));
            assertFalse(spawned(t, ZOMBIE, NATURAL, 40, 40));
        }
    }

    @Test
    void withAggregationOffLowTpsDropsNaturalSpawnsAndHealthyTpsDropsNone() throws Exception {
        // With aggregation off, low TPS drops natural spawns outright, and max-drop 100 lets the
        // chance reach its cap.
        try (TestServer t = TestServer.start("warmup-seconds: 0", THROTTLE, "    aggregate-enabled: false", "    max-drop: 100")) {
            t.tick(30);
            assertTrue(spawned(t, ZOMBIE, NATURAL, 40, 40)); // TPS 20 >= 18: drop chance 0
            t.load(65);
            t.tick(25); // TPS ~15: (18 - 15) / 18 * 100 is capped at 1.0, so Math.random() < 1 always drops
            assertFalse(spawned(t, ZOMBIE, NATURAL, 40, 40));
        }
    }
}
