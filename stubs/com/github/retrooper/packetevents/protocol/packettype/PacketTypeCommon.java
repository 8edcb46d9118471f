// Stand-in for the PacketEvents library (not served by any registry): any packet type.
package com.github.retrooper.packetevents.protocol.packettype;

public interface PacketTypeCommon {
}
