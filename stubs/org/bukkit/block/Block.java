// Stand-in for the Bukkit API (no registry serves Paper): a block of a stand-in world; a hopper keeps an inventory.
package org.bukkit.block;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.inventory.Inventory;

public class Block {
    private final World world;
    private final int x, y, z;
    private Material type = Material.AIR;
    private Inventory inventory;

    public Block(World world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public World getWorld() { return world; }
    public int getX() { return x; }
    public int getY() { return y; }
    public int getZ() { return z; }
    public Material getType() { return type; }
    public Location getLocation() { return new Location(world, x, y, z); }
    public Chunk getChunk() { return world.getChunkAt(x >> 4, z >> 4); }

    /** Places this block in its world; a hopper gets a five-slot inventory. */
    public void setType(Material type) {
        Material before = this.type;
        this.type = type;
        inventory = type == Material.HOPPER ? new Inventory(5) : null;
        world.keepBlock(this, before);
    }

    public BlockState getState() {
        return type == Material.HOPPER ? new Hopper(this, inventory) : new BlockState(this);
    }
}
