// Stand-in for the Bukkit API (no registry serves Paper): an event about a block.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.event.CancellableEvent;

public abstract class BlockEvent extends CancellableEvent {
    private final Block block;

    protected BlockEvent(Block block) { this.block = block; }

    public Block getBlock() { return block; }
}
