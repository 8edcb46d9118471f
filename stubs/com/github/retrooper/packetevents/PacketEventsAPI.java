// Stand-in for the PacketEvents library (not served by any registry): the running API, which can be terminated.
package com.github.retrooper.packetevents;

public class PacketEventsAPI {
    private volatile boolean terminated;

    public void terminate() { terminated = true; }

    public boolean isTerminated() { return terminated; }
}
