package org.taltanor.optiX;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.util.Vector;
import org.junit.jupiter.api.Test;
import org.taltanor.optiX.listeners.EntityTickListener;

/** EntityTickListener registered by a caller skips every other tick of entities far from players. */
class EntityTickListenerTest {

    static Entity spawn(TestServer t, EntityType type, double x, double z, double vx, double vz) {
        Entity e = t.world.spawnEntity(new Location(t.world, x, 64, z), type);
        e.setVelocity(new Vector(vx, 0, vz));
        return e;
    }

    /** How far each entity moves over the next 20 ticks. */
    static double[] moved(TestServer t, Entity... es) {
        Location[] from = new Location[es.length];
        for (int i = 0; i < es.length; i++) from[i] = es[i].getLocation();
        t.tick(20);
        double[] d = new double[es.length];
        for (int i = 0; i < es.length; i++) d[i] = from[i].distance(es[i].getLocation());
        return d;
    }

    @Test
    void farMobsVehiclesAndProjectilesMoveEveryOtherTickUnderLoad() throws Exception {
        try (TestServer t = TestServer.start("warmup-seconds: 0")) {
            OptiX p = t.plugin;
            assertNotNull(EntityTickListener.register(p, p.getEntityAIOptimizer(), p.getVehicleProcessor(),
                    p.getProjectileTickManager()));
            t.server.join("bob"); // at 0, 64, 0
            t.tick(20); // the slow first ticks leave the 20-tick window
            Entity[] es = {
                spawn(t, EntityType.ZOMBIE, 200, 0, 0.5, 0),
                spawn(t, EntityType.MINECART, 200, 50, 0.5, 0),
                spawn(t, EntityType.ARROW, 28, -10, 0, 0.25), // 28 blocks off: beyond the projectiles' 24
                spawn(t, EntityType.ZOMBIE, 32, -10, 0, 0.25)}; // 32 blocks off: still near for a mob
            assertArrayEquals(new double[] {10, 10, 5, 5}, moved(t, es), 1e-9);

            t.load(30);
            for (int i = 0; i < 80 && !(p.getEntityAIOptimizer().isOptimizing() && p.getVehicleProcessor().isOptimizing()
                    && p.getProjectileTickManager().isOptimizing()); i++) t.tick(1);
            assertArrayEquals(new double[] {5, 5, 2.5, 5}, moved(t, es), 1e-9);
        }
    }
}
