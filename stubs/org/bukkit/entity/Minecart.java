// Stand-in for the Bukkit API (no registry serves Paper): a vehicle.
package org.bukkit.entity;

import org.bukkit.Location;

public class Minecart extends Entity implements Vehicle {
    public Minecart(EntityType type, Location location) { super(type, location); }
}
