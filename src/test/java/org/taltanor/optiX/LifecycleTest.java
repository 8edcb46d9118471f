/*
 * Follows the plug-in through its lifecycle on a TestServer. Load seeds config.yml and enable
 * starts the monitor, the governor and the other parts, while enabled: false starts nothing.
 * Disable stops the parts and terminates PacketEvents. World load saves the world, preloads spawn
 * chunks five per tick and writes a datapack only once. A joining player is tracked, adds one
 * scheduled task for about three seconds, and is dropped on quit.
 */
package org.taltanor.optiX;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipFile;

import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.world.WorldLoadEvent;
import org.junit.jupiter.api.Test;

import com.github.retrooper.packetevents.PacketEvents;

/** Load and enable, disable, world load, player join and quit. */
class LifecycleTest {

    @Test
    void loadWritesEveryDefaultKeyAndEnableStartsEveryPart() throws Exception {
        try (TestServer t = TestServer.start()) {
            String config = Files.readString(t.root.resolve("plugins/OptiX/config.yml"));
            // A sample of seeded defaults, taken from several sections of the file.
            for (String key : new String[] {"warmup-seconds: 30", "target-mspt: 18.0", "max-kept: 500", "KEEP_ALIVE: 100",
                    "aggregate-min-count: 3", "hostile-cap: 200", "gc-hint: true", "default-radius: 4"}) {
                assertTrue(config.contains(key), key);
            }
            assertTrue(t.logged("PacketEvents detected"));
            assertTrue(t.logged("OptiX bootstrapping..."));
            assertTrue(t.server.getConsoleSender().getMessages().stream().anyMatch(m -> m.contains("ALPHA")));
            assertTrue(t.plugin.getLagMonitor().isRunning());
            assertTrue(t.plugin.getTickGovernor().isRunning());
            assertNotNull(t.plugin.getPacketThrottleManager());
            assertTrue(t.logged("VehicleProcessor started"));
            assertEquals("OptiX Commands:", t.console("opt").get(0));
        }
    }

    @Test
    void disabledInConfigStartsNothing() throws Exception {
        try (TestServer t = TestServer.start("enabled: false")) {
            assertTrue(t.logged("OptiX is disabled in configuration."));
            assertNull(t.plugin.getLagMonitor());
            // With the plug-in disabled, commands produce no reply at all.
            assertTrue(t.console("opt status").isEmpty());
        }
    }

    @Test
    void disableStopsEveryPartAndTerminatesPacketEvents() throws Exception {
        try (TestServer t = TestServer.start()) {
            t.server.disablePlugin(t.plugin);
            assertFalse(t.plugin.getLagMonitor().isRunning());
            assertFalse(t.plugin.getTickGovernor().isRunning());
            assertFalse(t.plugin.getMobCapManager().isEnabled());
            assertTrue(PacketEvents.getAPI().isTerminated());
            assertTrue(t.logged("OptiX shut down complete."));
        }
    }

    @Test
    void worldLoadSavesPreloadsFivePerTickAndWritesTheDatapackOnce() throws Exception {
        try (TestServer t = TestServer.start("world-preload:", "  per-world:", "    nether: 1")) {
            // Loading the world triggered exactly one save.
            assertEquals(1, t.world.getSaveCount());
            t.tick(1);
            // Five chunks are preloaded per tick.
            assertEquals(5, t.world.getLoadedChunks().length);
            t.tick(16);
            // The default radius of 4 gives a 9 × 9 square, which is 81 chunks. At five per tick
            // that needs 17 ticks, since 16 ticks load only 80.
            assertEquals(81, t.world.getLoadedChunks().length);
            // The far corner of the square is loaded.
            assertTrue(t.world.isChunkLoaded(-4, 4));

            Path pack = t.root.resolve("world/datapacks/optiX_fake.zip");
            try (ZipFile zip = new ZipFile(pack.toFile())) {
                assertTrue(new String(zip.getInputStream(zip.getEntry("pack.mcmeta")).readAllBytes()).contains("pack_format"));
            }
            // The pack is overwritten and the event fired again; unchanged content shows an
            // existing pack is not rewritten.
            Files.writeString(pack, "kept");
            t.server.getPluginManager().callEvent(new WorldLoadEvent(t.world));
            assertEquals("kept", Files.readString(pack));

            World nether = t.server.createWorld("nether", World.Environment.NETHER);
            t.server.getPluginManager().callEvent(new WorldLoadEvent(nether));
            // The nether's per-world radius of 1 gives 9 chunks, and five ticks are more than the
            // two needed.
            t.tick(5);
            assertEquals(9, nether.getLoadedChunks().length);
        }
    }

    @Test
    void joiningPlayerIsTrackedAndSmoothedForAboutThreeSeconds() throws Exception {
        try (TestServer t = TestServer.start()) {
            t.tick(20);
            // The baseline count of pending tasks, taken before the join.
            int tasks = t.server.getScheduler().getPendingCount();
            Player bob = t.server.join("bob");
            assertEquals(1, t.plugin.getPlayerViewDistanceManager().getPlayerCount());
            // A join adds exactly one scheduled task.
            assertEquals(tasks + 1, t.server.getScheduler().getPendingCount());
            t.tick(61);
            assertEquals(tasks + 1, t.server.getScheduler().getPendingCount());
            // The task is still pending after 61 ticks and gone by 63, about three seconds at 20
            // ticks a second.
            t.tick(2);
            assertEquals(tasks, t.server.getScheduler().getPendingCount());
            t.server.quit(bob);
            assertEquals(0, t.plugin.getPlayerViewDistanceManager().getPlayerCount());
        }
    }
}
