// Stand-in for the Bukkit API (no registry serves Paper): block and item types; some are block entities.
package org.bukkit;

public enum Material {
    AIR, STONE, DIAMOND, HOPPER(true),
    REDSTONE_WIRE, REDSTONE_TORCH, COMPARATOR(true), REDSTONE_WALL_TORCH, REPEATER, REDSTONE_BLOCK, REDSTONE_ORE,
    DETECTOR_RAIL, ACTIVATOR_RAIL, POWERED_RAIL, LEVER, STONE_BUTTON, OAK_BUTTON,
    STONE_PRESSURE_PLATE, LIGHT_WEIGHTED_PRESSURE_PLATE, HEAVY_WEIGHTED_PRESSURE_PLATE, OAK_PRESSURE_PLATE,
    OBSERVER, TARGET, SCULK_SENSOR;

    private final boolean blockEntity;

    Material() { this(false); }
    Material(boolean blockEntity) { this.blockEntity = blockEntity; }

    /** True for blocks that carry a block entity (a tile entity), such as a hopper. */
    public boolean isBlockEntity() { return blockEntity; }

    public static Material getMaterial(String name) {
        for (Material m : values()) {
            if (m.name().equals(name)) return m;
        }
        return null;
    }
}
