/*
 * Declares an event whose player is returned as whatever type the caller chooses.
 */
package com.github.retrooper.packetevents.event;

public interface PlayerEvent {
    <T> T getPlayer();
}
