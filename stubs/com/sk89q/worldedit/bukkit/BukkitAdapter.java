// Stand-in for WorldEdit's Bukkit adapter (not served by any registry): turns Bukkit worlds and locations into WorldEdit ones.
package com.sk89q.worldedit.bukkit;

import org.bukkit.Location;

import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.world.World;

public final class BukkitAdapter {
    private BukkitAdapter() {}

    public static World adapt(org.bukkit.World world) { return new World(world.getName()); }

    public static BlockVector3 asBlockVector(Location location) {
        return BlockVector3.at(location.getBlockX(), location.getBlockY(), location.getBlockZ());
    }
}
