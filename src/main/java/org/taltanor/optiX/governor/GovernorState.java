/*
 * Tracks a paused flag and the wall-clock time of the latest pause() call, from which the current
 * pause length is measured.
 */
package org.taltanor.optiX.governor;

/**
 * Holds the current state of the TickGovernor, including pause status.
 */
public class GovernorState {

    private boolean paused = false;
    private long pauseTime = 0;

    public void pause() {
        paused = true;
        pauseTime = System.currentTimeMillis();
    }

    public void resume() {
        paused = false;
    }

    public boolean isPaused() {
        return paused;
    }

    public long getPauseDuration() {
        // Returns 0 once resumed, because pauseTime is never cleared.
        if (!paused) return 0;
        return System.currentTimeMillis() - pauseTime;
    }
}
