// Stand-in for the WorldGuard plug-in (not served by any registry): the entry point to its platform and regions.
package com.sk89q.worldguard;

import com.sk89q.worldguard.protection.regions.RegionContainer;

public final class WorldGuard {
    private static final WorldGuard INSTANCE = new WorldGuard();

    private final Platform platform = new Platform();

    private WorldGuard() {}

    public static WorldGuard getInstance() { return INSTANCE; }

    public Platform getPlatform() { return platform; }

    /** The running platform, which holds the region container. */
    public static class Platform {
        private final RegionContainer regionContainer = new RegionContainer();

        public RegionContainer getRegionContainer() { return regionContainer; }
    }
}
