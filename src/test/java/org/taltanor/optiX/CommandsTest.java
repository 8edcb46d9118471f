/*
 * Drives the /opt command tree on a TestServer and checks the exact reply lines. It covers help,
 * refusal without optix.admin, status, chunk pin, unpin and info, usage and error replies for bad
 * input, entity totals, and governor pause, resume and status. ReloadCommand and ReportCommand are
 * called directly rather than through the dispatcher, so their output is collected with said.
 * Tests that need the lag monitor to sample at once start with W0.
 */
package org.taltanor.optiX;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.taltanor.optiX.commands.ReloadCommand;
import org.taltanor.optiX.commands.ReportCommand;

/** The /opt commands, ReloadCommand and ReportCommand. */
class CommandsTest {
    /**
     * Config line that turns the warm-up off.
     */
    static final String W0 = "warmup-seconds: 0";

    /** What the console got while the action ran. */
    static List<String> said(TestServer t, Runnable action) {
        // Only the messages added after `before` are returned. This relies on getMessages giving
        // back the same list that later messages are appended to. copyOf detaches the result from
        // that list.
        List<String> got = t.server.getConsoleSender().getMessages();
        int before = got.size();
        action.run();
        return List.copyOf(got.subList(before, got.size()));
    }

    @Test
    void helpAndUnknownWord() throws Exception {
        try (TestServer t = TestServer.start()) {
            List<String> help = t.console("opt");
            // A header line plus six usage lines, the last one being governor resume.
            assertEquals(7, help.size());
            assertEquals("OptiX Commands:", help.get(0));
            assertEquals("/opt governor resume - Resume optimization", help.get(6));
            // Bare "opt" and "opt help" give identical output.
            assertEquals(help, t.console("opt help"));
            assertEquals(List.of("Unknown command."), t.console("opt frobnicate"));
        }
    }

    @Test
    void everyFormIsRefusedWithoutOptixAdmin() throws Exception {
        try (TestServer t = TestServer.start()) {
            Player bob = t.server.join("bob");
            for (String line : new String[] {"opt", "opt help", "opt status", "opt entity", "opt chunk pin 1 1",
                    "opt governor pause", "opt nope"}) {
                assertEquals(List.of("You don't have permission."), t.run(bob, line), line);
            }
            assertFalse(t.plugin.getChunkManager().isPinned("world", 1, 1));
            assertFalse(t.plugin.getTickGovernor().isPaused());
            // A player holding optix.admin succeeds, so the refusals come from the permission
            // alone.
            assertEquals(List.of("Governor paused"), t.run(t.server.join("ann", "optix.admin"), "opt governor pause"));
        }
    }

    @Test
    void statusShowsMsptTpsAndState() throws Exception {
        try (TestServer t = TestServer.start(W0)) {
            t.tick(32); // sampled on tick 31 over ticks 11-30, past the slow first ticks
            List<String> s = t.console("opt status");
            assertEquals(4, s.size());
            assertEquals("Server Status:", s.get(0));
            // MSPT varies from run to run, so only its shape is checked: digits, a point, two
            // decimals and "ms".
            assertTrue(s.get(1).matches("MSPT: \\d+\\.\\d\\dms"), s.get(1));
            assertEquals(List.of("TPS: 20.00", "State: Healthy"), s.subList(2, 4));
        }
    }

    @Test
    void chunkPinUnpinAndHeatOfAVisitedChunk() throws Exception {
        try (TestServer t = TestServer.start()) {
            assertEquals(List.of("Chunk pinned"), t.console("opt chunk pin 3 -2"));
            assertTrue(t.plugin.getChunkManager().isPinned("world", 3, -2));
            assertEquals(List.of("Chunk unpinned"), t.console("opt chunk unpin 3 -2"));
            assertFalse(t.plugin.getChunkManager().isPinned("world", 3, -2));
            // Block 40,5 lies in chunk 2,0 (40 >> 4 = 2, 5 >> 4 = 0).
            t.server.join("bob").move(new Location(t.world, 40, 64, 5));
            // a visit in the last 5 s heats the chunk by 30
            assertEquals(List.of("Chunk 2,0 heat: 30.0"), t.console("opt chunk info 2 0"));
        }
    }

    @Test
    void badChunkAndGovernorInputGetsUsageOrError() throws Exception {
        try (TestServer t = TestServer.start()) {
            // Each input is paired with its single reply. A missing argument gets the usage line
            // for that subcommand. A non-integer coordinate, including 1.5, gets "Invalid
            // coordinates". An unknown subcommand word gets "Unknown command".
            String[][] cases = {
                {"opt chunk", "Usage: /opt chunk [info|pin|unpin] [x] [z]"},
                {"opt chunk info 1", "Usage: /opt chunk info <x> <z>"},
                {"opt chunk pin 1", "Usage: /opt chunk pin <x> <z>"},
                {"opt chunk unpin", "Usage: /opt chunk unpin <x> <z>"},
                {"opt chunk info a 1", "Invalid coordinates"},
                {"opt chunk pin 1 z", "Invalid coordinates"},
                {"opt chunk unpin 1.5 0", "Invalid coordinates"},
                {"opt chunk heat 1 1", "Unknown command"},
                {"opt governor", "Usage: /opt governor [pause|resume|status]"},
                {"opt governor stop", "Unknown command"}};
            for (String[] c : cases) assertEquals(List.of(c[1]), t.console(c[0]), c[0]);
            // None of the bad inputs pinned a chunk or paused the governor.
            assertEquals(0, t.plugin.getChunkManager().getPinnedChunkCount());
            assertFalse(t.plugin.getTickGovernor().isPaused());
        }
    }

    @Test
    void entityTotalsOnceTheMonitorSampled() throws Exception {
        try (TestServer t = TestServer.start(W0)) {
            for (EntityType type : new EntityType[] {EntityType.ZOMBIE, EntityType.PIG, EntityType.COW}) {
                t.world.spawnEntity(t.world.getSpawnLocation(), type);
            }
            // The hopper is what later shows up as the one tile entity.
            t.world.getBlockAt(5, 64, 5).setType(Material.HOPPER);
            // Before the monitor has sampled, the total reads 0 even though three mobs exist.
            assertEquals("Total Entities: 0", t.console("opt entity").get(1));
            t.tick(3); // sampled on tick 1, counted on tick 2
            assertEquals(List.of("Entity Statistics:", "Total Entities: 3", "Total Tile Entities: 1"), t.console("opt entity"));
        }
    }

    @Test
    void governorPauseResumeStatus() throws Exception {
        try (TestServer t = TestServer.start()) {
            assertEquals(List.of("Governor paused"), t.console("opt governor pause"));
            assertTrue(t.plugin.getTickGovernor().isPaused());
            assertEquals(List.of("Governor: PAUSED"), t.console("opt governor status"));
            assertEquals(List.of("Governor resumed"), t.console("opt governor resume"));
            assertFalse(t.plugin.getTickGovernor().isPaused());
            assertEquals(List.of("Governor: ACTIVE"), t.console("opt governor status"));
        }
    }

    @Test
    void reloadReadsTheEditedFileRestoresDeletedKeysAndRestartsParts() throws Exception {
        try (TestServer t = TestServer.start()) { // warm-up 30 s: the state stays HEALTHY
            Path file = t.root.resolve("plugins/OptiX/config.yml");
            // Two edits: the background budget goes from 25 to 30, and the max-kept line is
            // deleted outright.
            String edited = Files.readString(file).replace("background-percent: 25", "background-percent: 30")
                    .replace("  max-kept: 500\n", "");
            assertFalse(edited.contains("max-kept"));
            Files.writeString(file, edited);
            int logged = t.server.getLog().size();
            assertEquals(List.of("Reloading OptiX configuration...", "OptiX reloaded successfully."),
                    said(t, () -> new ReloadCommand(t.plugin).execute(t.server.getConsoleSender())));
            assertEquals(30, t.plugin.getOptiXConfig().getGovernorBackgroundBudget());
            // Reload writes the deleted key back at its default of 500 while keeping the edited
            // budget.
            assertTrue(Files.readString(file).contains("max-kept: 500"));
            String log = String.join("\n", t.server.getLog().subList(logged, t.server.getLog().size()));
            // The log must show the lag monitor stopping before it starts again.
            assertTrue(log.matches("(?s).*LagMonitor stopped.*LagMonitor started.*"), log);
            t.tick(2);
            // After two ticks the governor's budget allocator has picked up the reloaded value of
            // 30.
            assertEquals(30, t.plugin.getTickGovernor().getBudgetAllocator().getBackgroundBudget());
        }
    }

    @Test
    void reportIsOneMultiLineMessage() throws Exception {
        try (TestServer t = TestServer.start(W0)) {
            t.world.spawnEntity(t.world.getSpawnLocation(), EntityType.PIG);
            t.tick(3);
            List<String> got = said(t, () -> new ReportCommand(t.plugin).execute(t.server.getConsoleSender()));
            assertEquals(1, got.size());
            // The whole report arrives as one message with embedded newlines. The regex checks the
            // per-world line (one pig, no tile entities), zero tracked chunks and a hostile cap of
            // 200.
            assertTrue(got.get(0).matches("§6=== OptiX Performance Report ===\n(?s).*\n  State: §.\\w+\n.*"
                    + "\n  §7world§f: 1 entities, 0 tile\n.*Heap:.*\n  Tracked: §f0\n.*\n  Hostile Cap: §f200\n.*"), got.get(0));
        }
    }
}
