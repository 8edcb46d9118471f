// Stand-in for the PacketEvents library (not served by any registry): the API entry point.
package com.github.retrooper.packetevents;

public final class PacketEvents {
    private static final PacketEventsAPI API = new PacketEventsAPI();

    private PacketEvents() {}

    public static PacketEventsAPI getAPI() { return API; }
}
