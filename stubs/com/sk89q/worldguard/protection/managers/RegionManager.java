// Stand-in for the WorldGuard plug-in (not served by any registry): the cuboid regions of one world.
package com.sk89q.worldguard.protection.managers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldguard.protection.ApplicableRegionSet;

public class RegionManager {
    private record Cuboid(String id, BlockVector3 min, BlockVector3 max) {
        boolean contains(BlockVector3 v) {
            return v.getX() >= min.getX() && v.getX() <= max.getX() && v.getY() >= min.getY() && v.getY() <= max.getY()
                    && v.getZ() >= min.getZ() && v.getZ() <= max.getZ();
        }
    }

    private final List<Cuboid> regions = new CopyOnWriteArrayList<>();

    /** Host hook: defines a cuboid region between two corners, both inclusive. */
    public void addRegion(String id, BlockVector3 min, BlockVector3 max) { regions.add(new Cuboid(id, min, max)); }

    public ApplicableRegionSet getApplicableRegions(BlockVector3 position) {
        List<String> ids = new ArrayList<>();
        for (Cuboid c : regions) {
            if (c.contains(position)) ids.add(c.id());
        }
        return new ApplicableRegionSet(ids);
    }
}
