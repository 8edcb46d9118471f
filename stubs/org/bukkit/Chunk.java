// Stand-in for the Bukkit API (no registry serves Paper): a 16x16 column of a stand-in world.
package org.bukkit;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Entity;

/**
 * Stub chunk whose load ignores the generate flag and always returns true, while Bukkit's
 * load(false) can return false for a chunk that was never generated.
 */
public class Chunk {
    private final World world;
    private final int x, z;

    Chunk(World world, int x, int z) {
        this.world = world;
        this.x = x;
        this.z = z;
    }

    public World getWorld() { return world; }
    public int getX() { return x; }
    public int getZ() { return z; }

    public boolean load(boolean generate) {
        world.loadChunk(x, z);
        return true;
    }

    public boolean unload(boolean save) { return world.unloadChunk(x, z, save); }

    /** Block at chunk-relative x and z. */
    public Block getBlock(int bx, int by, int bz) { return world.getBlockAt((x << 4) + bx, by, (z << 4) + bz); }

    public Entity[] getEntities() {
        List<Entity> in = new ArrayList<>();
        for (Entity e : world.getEntities()) {
            Location l = e.getLocation();
            if (l.getBlockX() >> 4 == x && l.getBlockZ() >> 4 == z) in.add(e);
        }
        return in.toArray(new Entity[0]);
    }

    public BlockState[] getTileEntities() {
        List<BlockState> states = new ArrayList<>();
        for (Block b : world.getPlacedBlocks()) {
            if (b.getX() >> 4 == x && b.getZ() >> 4 == z && b.getType().isBlockEntity()) states.add(b.getState());
        }
        return states.toArray(new BlockState[0]);
    }
}
