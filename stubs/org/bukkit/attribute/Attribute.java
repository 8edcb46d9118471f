// Stand-in for the Bukkit API (no registry serves Paper): entity attributes.
package org.bukkit.attribute;

public enum Attribute { GENERIC_FOLLOW_RANGE }
