// Stand-in for the Bukkit API (no registry serves Paper): entity types, each made as the Bukkit type it is.
package org.bukkit.entity;

import java.util.function.BiFunction;

import org.bukkit.Location;

public enum EntityType {
    ZOMBIE(Mob::new), SKELETON(Mob::new), CREEPER(Mob::new), SPIDER(Mob::new), CAVE_SPIDER(Mob::new),
    ENDERMAN(Mob::new), BLAZE(Mob::new), PHANTOM(Mob::new), COW(Mob::new), SHEEP(Mob::new), CHICKEN(Mob::new),
    PIG(Pig::new), HORSE(Horse::new), ARMOR_STAND(ArmorStand::new), DROPPED_ITEM(Item::new), ARROW(Arrow::new),
    MINECART(Minecart::new), PLAYER(null);

    private final BiFunction<EntityType, Location, Entity> factory;

    EntityType(BiFunction<EntityType, Location, Entity> factory) { this.factory = factory; }

    /** Host hook: a new entity of this type at the location (players join through the server instead). */
    public Entity create(Location location) { return factory.apply(this, location); }
}
