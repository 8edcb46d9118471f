// Stand-in for the Bukkit API (no registry serves Paper): a projectile.
package org.bukkit.entity;

import org.bukkit.Location;

public class Egg extends Entity implements Projectile {
    public Egg(EntityType type, Location location) { super(type, location); }
}
