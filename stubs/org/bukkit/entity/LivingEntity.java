// Stand-in for the Bukkit API (no registry serves Paper): an entity with health.
package org.bukkit.entity;

import org.bukkit.Location;

public class LivingEntity extends Entity {
    private final double health = 20;

    public LivingEntity(EntityType type, Location location) { super(type, location); }

    public double getHealth() { return health; }
}
