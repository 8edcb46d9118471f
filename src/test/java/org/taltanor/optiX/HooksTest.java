/*
 * Checks the optional PlaceholderAPI and WorldGuard hooks on a TestServer. Placeholder text passes
 * through untouched until PlaceholderAPI is installed. A WorldGuard region decides which locations
 * count as inside it, and locations inside are reported as not to be degraded.
 */
package org.taltanor.optiX;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.taltanor.optiX.hooks.OptiXPlaceholders;
import org.taltanor.optiX.hooks.WorldGuardHook;

import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldguard.WorldGuard;

import me.clip.placeholderapi.PlaceholderAPIPlugin;

/** The PlaceholderAPI and WorldGuard hooks, with and without the plug-ins. */
class HooksTest {

    @Test
    void placeholdersExpandOnlyWhenPlaceholderApiIsInstalled() throws Exception {
        try (TestServer t = TestServer.start()) {
            Player bob = t.server.join("bob");
            // This hook is built before PlaceholderAPI is installed, so it reports itself
            // unavailable and returns the text unchanged.
            OptiXPlaceholders without = new OptiXPlaceholders(t.plugin);
            assertFalse(without.isAvailable());
            assertEquals("Hi %player_name%", without.setPlaceholders(bob, "Hi %player_name%"));

            PlaceholderAPIPlugin.install(t.server, t.root.resolve("plugins").toFile());
            // A new hook is built after the install; the earlier instance is not reused.
            assertEquals("Hi bob", new OptiXPlaceholders(t.plugin).setPlaceholders(bob, "Hi %player_name%"));
            assertTrue(t.logged("PlaceholderAPI detected"));
        }
    }

    @Test
    void worldGuardRegionsDecideWhatMayBeDegraded() throws Exception {
        try (TestServer t = TestServer.start()) {
            WorldGuard.getInstance().getPlatform().getRegionContainer().getOrCreate("world")
                    .addRegion("spawn", BlockVector3.at(-16, 0, -16), BlockVector3.at(15, 255, 15));
            WorldGuardHook hook = new WorldGuardHook(t.plugin, t.plugin.getLogger());
            assertTrue(hook.isAvailable());
            assertTrue(t.logged("WorldGuard detected"));
            // 15.5,-16 is on the region's inner edges, while x 16 is just past its highest x.
            Location inside = new Location(t.world, 15.5, 64, -16);
            Location outside = new Location(t.world, 16, 64, 0);
            assertTrue(hook.isInRegion(inside));
            assertFalse(hook.shouldDegradeChunk(inside));
            assertFalse(hook.isInRegion(outside));
            assertTrue(hook.shouldDegradeChunk(outside));

            World nether = t.server.createWorld("nether", World.Environment.NETHER);
            // A world with no regions gives false rather than an error.
            assertFalse(hook.isInRegion(new Location(nether, 0, 64, 0)));
        }
    }
}
