/*
 * Maps a milliseconds-per-tick reading to a ServerState using three configured thresholds, checked
 * from highest to lowest. Each call replaces the state completely. Only the last reading is kept,
 * and trend checks compare it with a value the caller supplies.
 */
package org.taltanor.optiX.monitoring.stress;

import org.taltanor.optiX.config.OptiXConfig;

public class StressPredictor {
    private final OptiXConfig config;

    private ServerState currentState = ServerState.HEALTHY;
    private double lastMspt = 0.0;

    public StressPredictor(OptiXConfig config) {
        this.config = config;
    }

    public void updateState(double mspt) {
        lastMspt = mspt;

        // Comparisons are strict, so with thresholds of 50, 40 and 30 an MSPT of 45 is STRESSED
        // and exactly 40 is WARN.
        if (mspt > config.getStressCriticalThreshold()) {
            currentState = ServerState.CRITICAL;
        } else if (mspt > config.getStressStressedThreshold()) {
            currentState = ServerState.STRESSED;
        } else if (mspt > config.getStressWarnThreshold()) {
            currentState = ServerState.WARN;
        } else {
            currentState = ServerState.HEALTHY;
        }
    }

    public ServerState getCurrentState() {
        return currentState;
    }

    public boolean isStressed() {
        return currentState == ServerState.STRESSED || currentState == ServerState.CRITICAL;
    }

    public boolean isCritical() {
        return currentState == ServerState.CRITICAL;
    }

    public double getLastMspt() {
        return lastMspt;
    }

    public boolean predictStressTrend(double previousMspt) {
        double change = lastMspt - previousMspt;
        double warningThreshold = config.getStressWarnThreshold();

        // With a warn threshold of 30 the cutoff is 24, so a previous reading of 22 and a last
        // reading of 25 give true, while a flat or falling reading gives false.
        return change > 0 && lastMspt > warningThreshold * 0.8;
    }
}
