/*
 * Checks how loading seeds config.yml with defaults and how OptiXConfig getters read it back. Each
 * test starts a TestServer with a few config lines and then reads the written file. The cases are:
 * a partly written map section that is not refilled, a wrong-typed value that stays in the file
 * while its getter falls back, a bad per-world preload radius that falls back to the default
 * radius, and owner-set values that survive seeding both at load and on reload.
 */
package org.taltanor.optiX;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.taltanor.optiX.config.OptiXConfig;

/** Rules of the config seeding and getters, read through the running plug-in's OptiXConfig. */
class ConfigTest {

    private static String file(TestServer t) throws Exception {
        return Files.readString(t.root.resolve("plugins/OptiX/config.yml"));
    }

    @Test
    void aPartlyWrittenPacketPrioritiesSectionIsNotRefilled() throws Exception {
        try (TestServer t = TestServer.start("packet-priorities:", "  CHAT: 5", "  PARTICLE: 1")) {
            assertEquals(Map.of("CHAT", 5, "PARTICLE", 1), t.plugin.getOptiXConfig().getPacketPriorities());
            // KEEP_ALIVE is one of the default priority keys; its absence shows that seeding left
            // the owner's partial section alone.
            assertFalse(file(t).contains("KEEP_ALIVE"));
        }
    }

    @Test
    void aWrongTypedValueStaysInTheFileAndTheGetterFallsBack() throws Exception {
        try (TestServer t = TestServer.start("warmup-seconds: soon")) {
            // "soon" is not a number, so the getter returns 30, the seeded default that
            // LifecycleTest expects in the file.
            assertEquals(30, t.plugin.getOptiXConfig().getWarmupSeconds());
            assertTrue(file(t).contains("warmup-seconds: soon"));
        }
    }

    @Test
    void aNonNumericPerWorldPreloadFallsBackToTheDefaultRadius() throws Exception {
        try (TestServer t = TestServer.start("world-preload:", "  default-radius: 1", "  per-world:", "    world: big")) {
            assertEquals(1, t.plugin.getOptiXConfig().getWorldPreloadRadius("world"));
            t.tick(5);
            // A radius of 1 around the spawn chunk loads a 3 × 3 square, which is 9 chunks.
            assertEquals(9, t.world.getLoadedChunks().length);
        }
    }

    @Test
    void keysTheOwnerSetAreNeverOverwrittenBySeeding() throws Exception {
        try (TestServer t = TestServer.start("chunks:", "  max-kept: 7", "memory-management:", "  gc-hint: false")) {
            OptiXConfig config = t.plugin.getOptiXConfig();
            for (int run = 0; run < 2; run++) { // at load, then again on reload
                String written = file(t);
                assertTrue(written.contains("max-kept: 7") && written.contains("gc-hint: false"), written);
                // Keys the owner did not set are still seeded with their defaults.
                assertTrue(written.contains("heat-decay-rate: 0.05") && written.contains("threshold-percent: 85"));
                assertEquals(7, config.getChunkMaxKept());
                assertFalse(config.shouldHintGC());
                config.reload();
            }
        }
    }
}
