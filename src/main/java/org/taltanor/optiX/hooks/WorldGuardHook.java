/*
 * Asks WorldGuard by reflection whether a location lies in any region, without a compile-time
 * dependency on WorldGuard or WorldEdit. The constructor resolves the needed classes and methods,
 * and any failure leaves the hook unavailable. isInRegion walks from platform to region container,
 * per-world region manager and applicable-region set, and shouldDegradeChunk inverts its answer.
 */
package org.taltanor.optiX.hooks;

import java.lang.reflect.Method;
import java.util.logging.Logger;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.plugin.Plugin;

public class WorldGuardHook {

    private boolean available = false;
    private Object wgInstance;
    private Method getPlatformMethod;
    private Method getRegionContainerMethod;
    private Method getRegionsMethod;
    private Method adaptWorldMethod;
    private Method adaptBlockVectorMethod;
    private Method regionsSizeMethod;

    public WorldGuardHook(Plugin plugin, Logger logger) {
        try {
            Class<?> wgClass = Class.forName("com.sk89q.worldguard.WorldGuard");
            wgInstance = wgClass.getMethod("getInstance").invoke(null);
            getPlatformMethod = wgClass.getMethod("getPlatform");
            Object platform = getPlatformMethod.invoke(wgInstance);
            // Looked up on the runtime class of the platform instance obtained just above.
            getRegionContainerMethod = platform.getClass().getMethod("getRegionContainer");

            Class<?> bukkitAdapterClass = Class.forName("com.sk89q.worldedit.bukkit.BukkitAdapter");
            adaptWorldMethod = bukkitAdapterClass.getMethod("adapt", World.class);
            adaptBlockVectorMethod = bukkitAdapterClass.getMethod("asBlockVector", Location.class);

            // Loaded only to confirm the class exists; if it is missing, setup stops and the hook
            // stays unavailable.
            Class.forName("com.sk89q.worldguard.protection.regions.RegionContainer");
            Class<?> regionManagerClass = Class.forName("com.sk89q.worldguard.protection.managers.RegionManager");
            getRegionsMethod = regionManagerClass.getMethod("getApplicableRegions", 
                Class.forName("com.sk89q.worldedit.math.BlockVector3"));
            Class<?> regionSetClass = Class.forName("com.sk89q.worldguard.protection.ApplicableRegionSet");
            regionsSizeMethod = regionSetClass.getMethod("size");

            available = true;
            logger.info("WorldGuard detected: region protection integration enabled");
        } catch (Exception e) {
            logger.info("WorldGuard not found: region protection integration disabled");
        }
    }

    public boolean isAvailable() {
        return available;
    }

    public boolean isInRegion(Location location) {
        if (!available) return false;
        try {
            // The platform and container are fetched again on each call.
            Object platform = getPlatformMethod.invoke(wgInstance);
            Object regionContainer = getRegionContainerMethod.invoke(platform);
            Object weWorld = adaptWorldMethod.invoke(null, location.getWorld());
            // The container's get method is looked up by reflection on every call.
            Object rm = regionContainer.getClass().getMethod("get", Class.forName("com.sk89q.worldedit.world.World")).invoke(regionContainer, weWorld);
            // A world with no region manager counts as outside all regions.
            if (rm == null) return false;

            Object bv = adaptBlockVectorMethod.invoke(null, location);
            Object regions = getRegionsMethod.invoke(rm, bv);
            // Any applicable region gives true, zero regions gives false, and any reflection error
            // below also gives false.
            int size = (Integer) regionsSizeMethod.invoke(regions);
            return size > 0;
        } catch (Exception e) {
            return false;
        }
    }

    public boolean shouldDegradeChunk(Location location) {
        // Without WorldGuard every location may be degraded; with it only locations outside all
        // regions, and a failed lookup also yields true because isInRegion then returns false.
        if (!available) return true;
        return !isInRegion(location);
    }
}
