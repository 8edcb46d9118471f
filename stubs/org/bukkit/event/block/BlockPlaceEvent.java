// Stand-in for the Bukkit API (no registry serves Paper): a player changing a block.
package org.bukkit.event.block;

import org.bukkit.block.Block;

public class BlockPlaceEvent extends BlockEvent {
    public BlockPlaceEvent(Block block) { super(block); }
}
