package org.taltanor.optiX;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.taltanor.optiX.monitoring.stress.ServerState.CRITICAL;
import static org.taltanor.optiX.monitoring.stress.ServerState.HEALTHY;
import static org.taltanor.optiX.monitoring.stress.ServerState.STRESSED;
import static org.taltanor.optiX.monitoring.stress.ServerState.WARN;

import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;
import org.taltanor.optiX.governor.AdaptiveThrottler;
import org.taltanor.optiX.governor.BudgetAllocator;
import org.taltanor.optiX.governor.TickGovernor;
import org.taltanor.optiX.monitoring.LagMonitor;
import org.taltanor.optiX.monitoring.stress.ServerState;
import org.taltanor.optiX.monitoring.stress.StressPredictor;

/** The lag monitor and the tick governor, then the stress bands, budgets and throttles they rest on. */
class MonitorGovernorTest {

    static void assertBudgets(BudgetAllocator b, int player, int world, int background) {
        assertEquals(player + "/" + world + "/" + background,
                b.getPlayerCriticalBudget() + "/" + b.getWorldSimulationBudget() + "/" + b.getBackgroundBudget());
    }

    static void assertThrottles(AdaptiveThrottler a, double ai, double random, double redstone, double hopper) {
        assertEquals(ai, a.getMobAIThrottle(), 1e-9);
        assertEquals(random, a.getRandomTickThrottle(), 1e-9);
        assertEquals(redstone, a.getRedstoneThrottle(), 1e-9);
        assertEquals(hopper, a.getHopperThrottle(), 1e-9);
    }

    /** Ticks one at a time until done, at most max ticks: timing noise moves the tick it happens on. */
    static void tickUntil(TestServer t, int max, BooleanSupplier done) {
        for (int i = 0; !done.getAsBoolean(); i++) {
            assertTrue(i < max, "not reached in " + max + " ticks");
            t.tick(1);
        }
    }

    // The monitor samples every 5 ticks the mean of the last 20, so each sample under a load of ~30-40 ms
    // moves by ~8-10 ms, less than the 15 ms STRESSED band: the first state past WARN must be STRESSED.
    // The state follows a sample on the next tick.

    @Test
    void monitorTurnsStressedThenCriticalUnderLoadAndWarns() throws Exception {
        try (TestServer t = TestServer.start("warmup-seconds: 0")) {
            LagMonitor m = t.plugin.getLagMonitor();
            t.tick(25); // the window (ticks 6-25) holds light ticks only
            t.load(28);
            tickUntil(t, 40, () -> m.getCurrentState().compareTo(WARN) > 0);
            assertEquals(STRESSED, m.getCurrentState());
            assertTrue(t.logged("Server stress: §6Stressed"));
            t.load(80);
            tickUntil(t, 30, () -> m.getMetricsCollector().getCurrentTps() < 20);
            t.tick(1);
            assertEquals(CRITICAL, m.getCurrentState());
            assertTrue(t.logged("Server stress: §cCritical"));
        }
    }

    @Test
    void defaultWarmupOfThirtySecondsSamplesNothing() throws Exception {
        try (TestServer t = TestServer.start()) {
            t.load(30);
            t.tick(12);
            assertEquals(0.0, t.plugin.getLagMonitor().getMetricsCollector().getCurrentMspt());
            assertEquals(HEALTHY, t.plugin.getLagMonitor().getCurrentState());
        }
    }

    @Test
    void governorBudgetsFollowTheStateUnlessPaused() throws Exception {
        try (TestServer t = TestServer.start("warmup-seconds: 0")) {
            TickGovernor g = t.plugin.getTickGovernor();
            BudgetAllocator b = g.getBudgetAllocator();
            LagMonitor m = t.plugin.getLagMonitor();
            t.tick(25); // the window (ticks 6-25) holds light ticks only
            t.load(28);
            tickUntil(t, 40, () -> m.getCurrentState().compareTo(WARN) > 0);
            t.tick(2); // the governor acts every 2 ticks; the next sample is 4 ticks away
            assertEquals(STRESSED, m.getCurrentState());
            assertBudgets(b, 48, 21, 5); // 40*1.2, 35*0.6, 25*0.2
            assertTrue(g.getThrottler().isThrottling());
            g.pause();
            t.load(0);
            tickUntil(t, 30, () -> m.getCurrentState() == HEALTHY);
            assertBudgets(b, 48, 21, 5);
            assertTrue(g.getThrottler().isThrottling());
            g.resume();
            t.tick(2);
            assertBudgets(b, 40, 35, 25);
            assertFalse(g.getThrottler().isThrottling());
        }
    }

    @Test
    void stressBandsAndTheirEdges() throws Exception {
        try (TestServer t = TestServer.start()) {
            StressPredictor p = new StressPredictor(t.plugin.getOptiXConfig()); // 18 / 25 / 40
            double[] mspt = {18.01, 25.0, 25.01, 40.0, 40.01, 18.0};
            ServerState[] want = {WARN, WARN, STRESSED, STRESSED, CRITICAL, HEALTHY};
            for (int i = 0; i < mspt.length; i++) {
                p.updateState(mspt[i]);
                assertEquals(want[i], p.getCurrentState(), "" + mspt[i]);
            }
        }
    }

    @Test
    void budgetsAndThrottlesByState() throws Exception {
        try (TestServer t = TestServer.start()) {
            BudgetAllocator b = new BudgetAllocator(t.plugin.getOptiXConfig());
            b.updateBudgets(CRITICAL);
            assertBudgets(b, 60, 10, 2);
            b.updateBudgets(WARN);
            assertBudgets(b, 42, 33, 23);

            AdaptiveThrottler a = new AdaptiveThrottler(t.plugin.getOptiXConfig()); // target 18 ms
            for (double mspt : new double[] {36, 90}) { // twice the target, and past the 2x cap
                a.updateThrottles(mspt, CRITICAL);
                assertThrottles(a, 0.5, 0.25, 0.4, 0.3);
            }
            a.updateThrottles(90, STRESSED); // the lowest STRESSED values: stress capped at 2, 2*0.7
            assertThrottles(a, 1 / 1.4, 0.8 / 1.4, 0.9 / 1.4, 0.8 / 1.4);
            a.updateThrottles(25.2, STRESSED); // stress 1.4, divisor 0.98: mob AI is held at WARN's 0.95
            assertThrottles(a, 0.95, 0.8 / 0.98, 0.9 / 0.98, 0.8 / 0.98);
            a.updateThrottles(20, WARN);
            assertThrottles(a, 0.95, 0.95, 0.98, 0.98);
            assertTrue(a.isThrottling());
            a.updateThrottles(20, HEALTHY);
            assertFalse(a.isThrottling());
        }
    }
}
