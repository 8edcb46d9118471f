// Stand-in for the Bukkit API (no registry serves Paper): a mob with AI and attributes.
package org.bukkit.entity;

import java.util.EnumMap;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;

public class Mob extends LivingEntity {
    private boolean ai = true;
    private final Map<Attribute, AttributeInstance> attributes = new EnumMap<>(Attribute.class);

    public Mob(EntityType type, Location location) {
        super(type, location);
        attributes.put(Attribute.GENERIC_FOLLOW_RANGE, new AttributeInstance(32));
    }

    public boolean getAI() { return ai; }
    public void setAI(boolean ai) { this.ai = ai; }
    public AttributeInstance getAttribute(Attribute attribute) { return attributes.get(attribute); }
}
