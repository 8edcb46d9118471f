// Stand-in for the Bukkit API (no registry serves Paper): a snapshot view of a block.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;

public class BlockState {
    private final Block block;
    private final Material type;

    public BlockState(Block block) {
        this.block = block;
        this.type = block.getType();
    }

    public Material getType() { return type; }
    public Location getLocation() { return block.getLocation(); }
}
