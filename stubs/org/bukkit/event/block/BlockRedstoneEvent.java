// Stand-in for the Bukkit API (no registry serves Paper): a block's redstone current changing.
package org.bukkit.event.block;

import org.bukkit.block.Block;

public class BlockRedstoneEvent extends BlockEvent {
    public BlockRedstoneEvent(Block block) { super(block); }
}
