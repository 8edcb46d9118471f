// Stand-in for the Bukkit API (no registry serves Paper): something that is shot or thrown.
package org.bukkit.entity;

public interface Projectile {
}
