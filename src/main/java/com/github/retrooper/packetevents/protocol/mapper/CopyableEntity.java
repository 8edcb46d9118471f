/*
 * Lets a mapped entity produce a copy of itself, given optional builder data from an earlier
 * build.
 */
package com.github.retrooper.packetevents.protocol.mapper;

import com.github.retrooper.packetevents.util.mappings.TypesBuilderData;

import org.jetbrains.annotations.Nullable;

public interface CopyableEntity<T extends MappedEntity> {
    T copy(@Nullable TypesBuilderData oldBuilderData);
}
