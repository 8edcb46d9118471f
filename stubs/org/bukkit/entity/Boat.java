// Stand-in for the Bukkit API (no registry serves Paper): a vehicle.
package org.bukkit.entity;

import org.bukkit.Location;

public class Boat extends Entity implements Vehicle {
    public Boat(EntityType type, Location location) { super(type, location); }
}
