// Stand-in for the Paper API (no registry serves Paper): fired for each entity each tick; cancelling skips its movement.
package io.papermc.paper.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.CancellableEvent;

public class EntityTickEvent extends CancellableEvent {
    private final Entity entity;

    public EntityTickEvent(Entity entity) { this.entity = entity; }

    public Entity getEntity() { return entity; }
}
