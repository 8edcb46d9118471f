// Stand-in for the Bukkit API (no registry serves Paper): a player changing a block.
package org.bukkit.event.block;

import org.bukkit.block.Block;

public class BlockBreakEvent extends BlockEvent {
    public BlockBreakEvent(Block block) { super(block); }
}
