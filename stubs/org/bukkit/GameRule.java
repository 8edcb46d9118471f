// Stand-in for the Bukkit API (no registry serves Paper): a world game rule and its default value.
package org.bukkit;

public final class GameRule<T> {
    public static final GameRule<Integer> RANDOM_TICK_SPEED = new GameRule<>(3);

    private final T defaultValue;

    private GameRule(T defaultValue) { this.defaultValue = defaultValue; }

    public T getDefaultValue() { return defaultValue; }
}
