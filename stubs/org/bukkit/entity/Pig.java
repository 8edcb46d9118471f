// Stand-in for the Bukkit API (no registry serves Paper): a rideable mob.
package org.bukkit.entity;

import org.bukkit.Location;

public class Pig extends Mob implements Vehicle {
    public Pig(EntityType type, Location location) { super(type, location); }
}
