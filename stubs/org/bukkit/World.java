// Stand-in for the Bukkit API (no registry serves Paper): an in-memory world of the stand-in server
// with chunks that load and unload, placed blocks, entities and game rules.
package org.bukkit;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.inventory.ItemStack;

public class World {
    public enum Environment { NORMAL, NETHER, THE_END }

    private final Server server;
    private final String name;
    private final File folder;
    private final Environment environment;
    private final Location spawn;
    private final Map<Long, Chunk> loadedChunks = new LinkedHashMap<>();
    private final Map<String, Block> blocks = new LinkedHashMap<>();
    private final List<Entity> entities = new CopyOnWriteArrayList<>();
    private final Map<GameRule<?>, Object> gameRules = new HashMap<>();
    /** Placed blocks changed since the last save, with the type each had then. */
    private final Map<String, Material> unsaved = new HashMap<>();
    /** Persistent entities of unloaded chunks, loaded back with their chunk. */
    private final Map<Long, List<Entity>> storedEntities = new HashMap<>();
    private int saveCount = 0;

    public World(Server server, String name, File folder, Environment environment) {
        this.server = server;
        this.name = name;
        this.folder = folder;
        this.environment = environment;
        this.spawn = new Location(this, 0, 64, 0);
    }

    public String getName() { return name; }
    public File getWorldFolder() { return folder; }
    public Environment getEnvironment() { return environment; }
    public Location getSpawnLocation() { return spawn.clone(); }

    /** Writes the world folder; the stand-in keeps its state in memory and counts the saves. */
    public synchronized void save() {
        folder.mkdirs();
        unsaved.clear();
        saveCount++;
    }

    public int getSaveCount() { return saveCount; }

    private static long key(int x, int z) { return ((long) x << 32) ^ (z & 0xffffffffL); }

    public synchronized boolean isChunkLoaded(int x, int z) { return loadedChunks.containsKey(key(x, z)); }

    /** Like the server, getting a chunk loads it, with the persistent entities it was unloaded with. */
    public synchronized Chunk getChunkAt(int x, int z) {
        return loadedChunks.computeIfAbsent(key(x, z), k -> {
            entities.addAll(storedEntities.getOrDefault(k, List.of()));
            storedEntities.remove(k);
            return new Chunk(this, x, z);
        });
    }

    public void loadChunk(int x, int z) { getChunkAt(x, z); }

    public boolean unloadChunk(int x, int z) { return unloadChunk(x, z, true); }

    /**
     * Takes the chunk's entities out of the world: persistent ones are kept for its next load as new
     * entities, the others are gone. Without save, its block changes since the last save are lost.
     */
    public synchronized boolean unloadChunk(int x, int z, boolean save) {
        Chunk chunk = loadedChunks.remove(key(x, z));
        if (chunk == null) return false;
        List<Entity> kept = new ArrayList<>();
        for (Entity e : chunk.getEntities()) {
            if (e instanceof Player) continue;
            e.remove();
            if (e.isPersistent()) kept.add(e.getType().create(e.getLocation()));
        }
        if (!kept.isEmpty()) storedEntities.put(key(x, z), kept);
        for (String k : new ArrayList<>(unsaved.keySet())) {
            Block b = blocks.get(k);
            if (b.getX() >> 4 != x || b.getZ() >> 4 != z) continue;
            Material before = unsaved.get(k);
            if (!save) b.setType(before);
            unsaved.remove(k);
        }
        return true;
    }

    public synchronized Chunk[] getLoadedChunks() { return loadedChunks.values().toArray(new Chunk[0]); }

    public Block getBlockAt(int x, int y, int z) {
        Block b = blocks.get(x + "," + y + "," + z);
        return b != null ? b : new Block(this, x, y, z);
    }

    /** Host hook: Block.setType keeps placed blocks here, with the type they had before. */
    public synchronized void keepBlock(Block block, Material before) {
        String k = block.getX() + "," + block.getY() + "," + block.getZ();
        blocks.put(k, block);
        unsaved.putIfAbsent(k, before);
    }

    public Collection<Block> getPlacedBlocks() { return new ArrayList<>(blocks.values()); }

    public List<Entity> getEntities() { return new ArrayList<>(entities); }

    public List<Player> getPlayers() {
        List<Player> players = new ArrayList<>();
        for (Entity e : entities) {
            if (e instanceof Player p) players.add(p);
        }
        return players;
    }

    public Entity spawnEntity(Location location, EntityType type) {
        return spawn(location, type, CreatureSpawnEvent.SpawnReason.CUSTOM);
    }

    /**
     * Host hook: spawns with the given reason. A living entity fires CreatureSpawnEvent first and is
     * kept only if no listener cancelled it; a cancelled one comes back dead.
     */
    public Entity spawn(Location location, EntityType type, CreatureSpawnEvent.SpawnReason reason) {
        Location at = location.clone();
        getChunkAt(at.getBlockX() >> 4, at.getBlockZ() >> 4);
        Entity entity = type.create(at);
        if (entity instanceof LivingEntity living && !(entity instanceof Player)) {
            CreatureSpawnEvent event = new CreatureSpawnEvent(living, reason);
            server.getPluginManager().callEvent(event);
            if (event.isCancelled()) {
                entity.remove();
                return entity;
            }
        }
        entities.add(entity);
        return entity;
    }

    public Item dropItem(Location location, ItemStack stack) {
        Item item = (Item) spawnEntity(location, EntityType.DROPPED_ITEM);
        item.setItemStack(stack);
        return item;
    }

    /** Host hook: Entity.remove takes the entity out of its world. */
    public void forget(Entity entity) { entities.remove(entity); }

    /** Host hook: a joining player enters the world. */
    public void addPlayer(Player player) { entities.add(player); }

    public <T> boolean setGameRule(GameRule<T> rule, T value) {
        gameRules.put(rule, value);
        return true;
    }

    @SuppressWarnings("unchecked")
    public <T> T getGameRuleValue(GameRule<T> rule) {
        return (T) gameRules.getOrDefault(rule, rule.getDefaultValue());
    }
}
