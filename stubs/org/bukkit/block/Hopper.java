// Stand-in for the Bukkit API (no registry serves Paper): a hopper's state, sharing the block's inventory.
package org.bukkit.block;

import org.bukkit.inventory.Inventory;

public class Hopper extends BlockState {
    private final Inventory inventory;

    public Hopper(Block block, Inventory inventory) {
        super(block);
        this.inventory = inventory;
    }

    public Inventory getInventory() { return inventory; }
}
