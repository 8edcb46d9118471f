// Stand-in for the WorldGuard plug-in (not served by any registry): the region manager of each world.
package com.sk89q.worldguard.protection.regions;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.sk89q.worldedit.world.World;
import com.sk89q.worldguard.protection.managers.RegionManager;

public class RegionContainer {
    private final Map<String, RegionManager> managers = new ConcurrentHashMap<>();

    /** The manager of a world adapted by BukkitAdapter, or null when that world has no regions. */
    public RegionManager get(World world) { return managers.get(world.getName()); }

    /** Host hook: the manager of a world by name, made on first use, to define regions in. */
    public RegionManager getOrCreate(String worldName) { return managers.computeIfAbsent(worldName, k -> new RegionManager()); }
}
