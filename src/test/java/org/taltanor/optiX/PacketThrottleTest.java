/*
 * Checks the throttle decisions of the plug-in's PacketThrottleManager for a joined player. Under
 * low TPS it assigns a delay per packet type from its priority and makes random drops weighted by
 * priority. It also compares per-player packet counts against a client limit, and cleanupPlayer
 * clears those counts. The drop checks repeat 200 times, so a random drop shows up without a fixed
 * seed.
 */
package org.taltanor.optiX;

import static com.github.retrooper.packetevents.protocol.packettype.PacketType.CHAT;
import static com.github.retrooper.packetevents.protocol.packettype.PacketType.CHUNK_DATA;
import static com.github.retrooper.packetevents.protocol.packettype.PacketType.ENTITY_VELOCITY;
import static com.github.retrooper.packetevents.protocol.packettype.PacketType.KEEP_ALIVE;
import static com.github.retrooper.packetevents.protocol.packettype.PacketType.PARTICLE;
import static com.github.retrooper.packetevents.protocol.packettype.PacketType.UPDATE_LIGHT;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.taltanor.optiX.packets.PacketThrottleManager;

/** The packet throttle decisions of the manager the plug-in builds when PacketEvents is present. */
class PacketThrottleTest {

    @Test
    void healthyNothingIsDelayedAndBelowTenTpsDelaysAndDropsFollowPriority() throws Exception {
        // The last two lines nest CHAT: 10 under packet-priorities, overriding CHAT's default
        // priority.
        try (TestServer t = TestServer.start("warmup-seconds: 0", "packet-priorities:", "  CHAT: 10")) {
            PacketThrottleManager m = t.plugin.getPacketThrottleManager();
            UUID id = t.server.join("bob").getUniqueId();
            t.tick(20);
            // While healthy, nothing is dropped or delayed, even for a low-priority type.
            for (int i = 0; i < 100; i++) assertFalse(m.shouldDropPacket(id, UPDATE_LIGHT));
            assertEquals(0, m.getThrottleDelay(id, UPDATE_LIGHT));

            t.load(120); // ticks over 100 ms: TPS below 10
            // The wait stops as soon as recent TPS drops under 10, or after 60 ticks.
            for (int i = 0; i < 60 && t.plugin.getLagMonitor().getRecentTPS() >= 10; i++) t.tick(1);
            assertTrue(t.plugin.getLagMonitor().getRecentTPS() < 10);
            // Across these types, priorities 10 and 20 give a delay of 2, priority 30 gives 1, and
            // priorities 50 and 100 give 0.
            assertEquals(2, m.getThrottleDelay(id, UPDATE_LIGHT)); // priority 20
            assertEquals(1, m.getThrottleDelay(id, PARTICLE)); // 30
            assertEquals(0, m.getThrottleDelay(id, KEEP_ALIVE)); // 100
            assertEquals(0, m.getThrottleDelay(id, CHUNK_DATA)); // unknown: 50
            assertEquals(2, m.getThrottleDelay(id, CHAT)); // 10 from config.yml instead of 80
            // Drop chance 0.7 x (100 - priority)%: 0 for KEEP_ALIVE; 0.56 for UPDATE_LIGHT, so one of
            // 200 is dropped with probability 1 - 0.44^200, effectively 1.
            int dropped = 0;
            for (int i = 0; i < 200; i++) {
                assertFalse(m.shouldDropPacket(id, KEEP_ALIVE));
                if (m.shouldDropPacket(id, UPDATE_LIGHT)) dropped++;
            }
            assertTrue(dropped > 0);
        }
    }

    @Test
    void clientLimitAndPlayerOverflowFollowTheCountsOfTheSecondUntilCleanup() throws Exception {
        // A limit of one packet per second per player puts any counted player over it, enabling
        // the overflow drops below.
        try (TestServer t = TestServer.start("warmup-seconds: 0", "packet-throttling:", "  player-max-pps: 1")) {
            PacketThrottleManager m = t.plugin.getPacketThrottleManager();
            UUID id = t.server.join("bob").getUniqueId();
            for (int i = 0; i < 100; i++) m.updatePlayerPacketCount(id, PARTICLE);
            // A hundred counted particle packets are still under the client limit; the next one
            // crosses it.
            assertFalse(m.shouldThrottleClientPacket(id, PARTICLE));
            m.updatePlayerPacketCount(id, PARTICLE);
            assertTrue(m.shouldThrottleClientPacket(id, PARTICLE));
            // Counts are kept per packet type, so a type with no counts is not throttled.
            assertFalse(m.shouldThrottleClientPacket(id, ENTITY_VELOCITY));

            // 101 packets against a limit of 1: drop chance 0.8 x (100 - priority)%: 0 for KEEP_ALIVE;
            // 0.56 for PARTICLE, so one of 200 is dropped with probability 1 - 0.44^200, effectively 1.
            int dropped = 0;
            for (int i = 0; i < 200; i++) {
                assertFalse(m.shouldDropPacket(id, KEEP_ALIVE));
                if (m.shouldDropPacket(id, PARTICLE)) dropped++;
            }
            assertTrue(dropped > 0);

            m.cleanupPlayer(id);
            // Cleanup removes the player's counts, so neither the client limit nor the overflow
            // drops apply any more.
            assertFalse(m.shouldThrottleClientPacket(id, PARTICLE));
            for (int i = 0; i < 200; i++) assertFalse(m.shouldDropPacket(id, PARTICLE));
        }
    }
}
