// Stand-in for the Bukkit API (no registry serves Paper): an armour stand, usable as an invisible marker.
package org.bukkit.entity;

import org.bukkit.Location;

public class ArmorStand extends LivingEntity {
    private boolean visible = true, marker = false, gravity = true, customNameVisible = false;
    private String customName;

    public ArmorStand(EntityType type, Location location) { super(type, location); }

    public boolean isVisible() { return visible; }
    public void setVisible(boolean visible) { this.visible = visible; }
    public boolean isMarker() { return marker; }
    public void setMarker(boolean marker) { this.marker = marker; }
    /**
     * Only stored: no tick here applies gravity, whereas Bukkit's flag decides whether the entity
     * falls.
     */
    public void setGravity(boolean gravity) { this.gravity = gravity; }
    public String getCustomName() { return customName; }
    public void setCustomName(String customName) { this.customName = customName; }
    public void setCustomNameVisible(boolean customNameVisible) { this.customNameVisible = customNameVisible; }
}
