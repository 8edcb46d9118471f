// Stand-in for the Bukkit API (no registry serves Paper): an entity of a stand-in world.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.util.Vector;

public class Entity {
    private final EntityType type;
    private final UUID uniqueId = UUID.randomUUID();
    private Location location;
    private Vector velocity = new Vector(0, 0, 0);
    private int ticksLived = 0;
    private boolean dead = false;
    private boolean persistent = true;

    public Entity(EntityType type, Location location) {
        this.type = type;
        this.location = location.clone();
    }

    public EntityType getType() { return type; }
    public UUID getUniqueId() { return uniqueId; }
    public Location getLocation() { return location.clone(); }
    public World getWorld() { return location.getWorld(); }
    /**
     * Returns the stored vector itself, so changing it changes the motion; Bukkit returns a fresh
     * vector.
     */
    public Vector getVelocity() { return velocity; }
    public void setVelocity(Vector velocity) { this.velocity = velocity; }
    public int getTicksLived() { return ticksLived; }
    public boolean isDead() { return dead; }
    public boolean isPersistent() { return persistent; }
    public void setPersistent(boolean persistent) { this.persistent = persistent; }

    public void remove() {
        dead = true;
        getWorld().forget(this);
    }

    /**
     * Always succeeds and fires no event, whereas Bukkit may refuse and return false.
     */
    public boolean teleport(Location to) {
        location = to.clone();
        return true;
    }

    public List<Entity> getNearbyEntities(double x, double y, double z) {
        List<Entity> near = new ArrayList<>();
        for (Entity e : getWorld().getEntities()) {
            Location l = e.location;
            if (e != this && Math.abs(l.getX() - location.getX()) <= x && Math.abs(l.getY() - location.getY()) <= y
                    && Math.abs(l.getZ() - location.getZ()) <= z) {
                near.add(e);
            }
        }
        return near;
    }

    /** Host hook: one server tick; moves by the velocity unless the tick was cancelled. */
    public void tick(boolean move) {
        ticksLived++;
        if (move) location.add(velocity.getX(), velocity.getY(), velocity.getZ());
    }
}
