// Stand-in for the PacketEvents library (not served by any registry): builder data a mapped entity is copied with.
package com.github.retrooper.packetevents.util.mappings;

public class TypesBuilderData {
}
