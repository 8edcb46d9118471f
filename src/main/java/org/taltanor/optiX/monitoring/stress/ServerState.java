/*
 * Four load bands in order of severity, so ordinal order follows load. Each band pairs a display
 * name with a Minecraft § colour-code prefix, which getColoredName puts in front of the name.
 */
package org.taltanor.optiX.monitoring.stress;

/**
 * Server stress bands, from least to most loaded.
 */
public enum ServerState {
    HEALTHY("Healthy", "§a"),
    WARN("Warn", "§e"),
    STRESSED("Stressed", "§6"),
    CRITICAL("Critical", "§c");

    private final String displayName;
    private final String color;

    ServerState(String displayName, String color) {
        this.displayName = displayName;
        this.color = color;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getColoredName() {
        return color + displayName;
    }
}
