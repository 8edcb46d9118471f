// Stand-in for the Bukkit API (no registry serves Paper): an attribute's value on one entity.
package org.bukkit.attribute;

public class AttributeInstance {
    private final double value;

    public AttributeInstance(double value) { this.value = value; }

    public double getValue() { return value; }
}
