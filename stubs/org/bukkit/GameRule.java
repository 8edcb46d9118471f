// Stand-in for the Bukkit API (no registry serves Paper): a world game rule and its default value.
package org.bukkit;

public final class GameRule<T> {
    public static final GameRule<Integer> RANDOM_TICK_SPEED = new GameRule<>("randomTickSpeed", 3);

    private final String name;
    private final T defaultValue;

    private GameRule(String name, T defaultValue) {
        this.name = name;
        this.defaultValue = defaultValue;
    }

    public String getName() { return name; }
    public T getDefaultValue() { return defaultValue; }
}
