/*
 * Declares deep equality and a matching hash code, kept apart from the usual equals and hashCode.
 */
package com.github.retrooper.packetevents.protocol.mapper;

public interface DeepComparableEntity {

    boolean deepEquals(final Object thisObject);

    int deepHashCode();

}
