/*
 * Runs the GPU classes on a TestServer against a real OpenCL device. It covers
 * GPUEntityTickIntegrator under load, GPUMobProcessor batching, and the console output of
 * TestOpenCL and GPUUpdateExample, captured from System.out. mob gives each zombie a velocity of
 * (0.25, 0, 0.5), and slowMob lowers x to 0.01 so long runs can be checked to a few decimals.
 */
package org.taltanor.optiX;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.util.Vector;
import org.junit.jupiter.api.Test;
import org.taltanor.optiX.gpu.GPUEntityTickIntegrator;
import org.taltanor.optiX.gpu.GPUMobProcessor;
import org.taltanor.optiX.gpu.GPUUpdateExample;
import org.taltanor.optiX.gpu.TestOpenCL;

/** The GPU integrator and processor, TestOpenCL and GPUUpdateExample, on the CPU OpenCL device that .ci/run installs. */
class GpuTest {

    private static Entity mob(TestServer t, double x, double z) {
        Entity e = t.world.spawnEntity(new Location(t.world, x, 64, z), EntityType.ZOMBIE);
        e.setVelocity(new Vector(0.25, 0, 0.5));
        return e;
    }

    private static Entity slowMob(TestServer t, double x, double z) {
        Entity e = mob(t, x, z);
        e.setVelocity(new Vector(0.01, 0, 0));
        return e;
    }

    @Test
    void integratorMovesCrowdedMobsOnceMoreThanTheirTicksUnderLoad() throws Exception {
        try (TestServer t = TestServer.start("warmup-seconds: 0")) {
            t.tick(20);
            Entity lone = slowMob(t, 40, 40);
            Entity crowded = slowMob(t, 8, 8);
            // Nineteen mobs 0.5 apart along z 3 from x 2 form a crowd around the mob at 8,8; the
            // lone mob at 40,40 is far from all of them.
            for (int i = 0; i < 19; i++) slowMob(t, 2 + i * 0.5, 3);
            GPUEntityTickIntegrator gpu = new GPUEntityTickIntegrator(t.plugin, t.plugin.getOptiXConfig(), t.plugin.getLagMonitor());
            assertTrue(gpu.isAvailable());
            gpu.start();
            // The server is put under load so the integrator has a reason to act.
            t.load(35);
            t.tick(100);
            gpu.stop();
            // The crowded mob moved 100 ticks × 0.01 plus one extra 0.01 step, while the lone mob
            // moved only its 100 ticks, and the crowded mob's velocity is left unchanged.
            assertEquals(8 + 100 * 0.01 + 0.01, crowded.getLocation().getX(), 1e-4);
            assertEquals(40 + 100 * 0.01, lone.getLocation().getX(), 1e-4);
            assertEquals(0.01, crowded.getVelocity().getX(), 1e-6);
            gpu.setEnabled(false); // closes the processor
            gpu.setEnabled(true); // builds it again
            gpu.setEnabled(true); // already running: no second task
            t.tick(100);
            gpu.stop();
            // After the second run the crowded mob has taken two extra steps in all, so the
            // rebuilt integrator added exactly one more.
            assertEquals(8 + 200 * 0.01 + 0.02, crowded.getLocation().getX(), 1e-4);
        }
    }

    @Test
    void processorLeavesStateZeroAndBatchesPastItsSize() throws Exception {
        // A batch size of 2 with four mobs forces a second batch.
        try (TestServer t = TestServer.start(); GPUMobProcessor gpu = new GPUMobProcessor(2)) {
            Entity still = mob(t, 1, 1), a = mob(t, 2, 2), b = mob(t, 3, 3), c = mob(t, 4, 4);
            // The state function gives the still mob 0 and every other mob 1.
            gpu.process(List.of(a, still, b, c), e -> e == still ? 0 : 1);
            assertEquals(1, still.getLocation().getX(), 1e-6);
            // State-1 mobs move by one velocity step: a goes from 2 to 2.25 on x, b from 3 to 3.5
            // on z, and c, in the second batch, from 4 to 4.25 on x.
            assertEquals(2.25, a.getLocation().getX(), 1e-6);
            assertEquals(3.5, b.getLocation().getZ(), 1e-6);
            assertEquals(4.25, c.getLocation().getX(), 1e-6);
        }
    }

    private static String capture(Runnable main) {
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // Output goes to an auto-flushing buffer, and the finally block puts the real System.out
        // back even if main throws.
        System.setOut(new PrintStream(buf, true));
        try {
            main.run();
        } finally {
            System.setOut(out);
        }
        return buf.toString();
    }

    @Test
    void testOpenClPrintsTheDevice() {
        assertTrue(capture(() -> TestOpenCL.main(new String[0])).startsWith("OpenCL device found: cl_device_id["));
    }

    @Test
    void updateExampleMovesOnlyStateOneMobsInEveryBatch() {
        String[] lines = capture(() -> {
            try {
                GPUUpdateExample.main(new String[0]);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }).split("\n");
        // One line is printed per mob, 512 in all.
        assertEquals(512, lines.length);
        // Mob 384 has state 1 and has moved, while mob 385 has state 0 and stays at its start. Mob
        // 129 shows the same rule holding in an earlier batch.
        assertEquals("Mob 384 -> pos=(384.100, 0.000, 192.050) state=1", lines[384]);
        assertEquals("Mob 385 -> pos=(385.000, 0.000, 192.500) state=0", lines[385]);
        assertEquals("Mob 129 -> pos=(129.100, 0.000, 64.550) state=1", lines[129]);
    }
}
