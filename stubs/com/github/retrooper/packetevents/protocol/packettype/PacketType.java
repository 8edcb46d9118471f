// Stand-in for the PacketEvents library (not served by any registry): play packet types; toString() is the name.
package com.github.retrooper.packetevents.protocol.packettype;

public enum PacketType implements PacketTypeCommon {
    KEEP_ALIVE, PLAYER_INFO, CHAT, ENTITY_STATUS, ENTITY_VELOCITY, ENTITY_METADATA, ENTITY_TELEPORT, PARTICLE,
    UPDATE_LIGHT, CHUNK_DATA
}
