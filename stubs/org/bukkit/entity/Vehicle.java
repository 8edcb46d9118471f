// Stand-in for the Bukkit API (no registry serves Paper): something that can be ridden.
package org.bukkit.entity;

public interface Vehicle {
}
