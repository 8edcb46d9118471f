// Stand-in for the Bukkit API (no registry serves Paper): a projectile.
package org.bukkit.entity;

import org.bukkit.Location;

public class Arrow extends Entity implements Projectile {
    public Arrow(EntityType type, Location location) { super(type, location); }
}
