// Stand-in for the PacketEvents library (not served by any registry): an entry of a registry mapping.
package com.github.retrooper.packetevents.protocol.mapper;

public interface MappedEntity {
}
