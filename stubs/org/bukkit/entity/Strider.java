// Stand-in for the Bukkit API (no registry serves Paper): a rideable mob.
package org.bukkit.entity;

import org.bukkit.Location;

public class Strider extends Mob implements Vehicle {
    public Strider(EntityType type, Location location) { super(type, location); }
}
