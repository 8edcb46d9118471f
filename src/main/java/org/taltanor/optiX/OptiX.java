/*
 * Boots and shuts down a Bukkit server-performance plugin. onLoad checks for the PacketEvents
 * library by class name and builds the configuration. Unless the configuration turns the plugin
 * off, onEnable starts a lag monitor first and hands it to the tick governor, each optimizer and
 * the packet classes. It then registers listeners, the opt command and a repeating chunk
 * decay-and-unload task. Fields hold every created subsystem so onDisable can stop them and the
 * getters can expose them, and any subsystem onEnable did not reach stays null. Each world load
 * triggers a save, optional spawn-chunk preloading and creation of a placeholder datapack.
 */
package org.taltanor.optiX;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;
import org.taltanor.optiX.chunks.ChunkHeatMap;
import org.taltanor.optiX.chunks.ChunkManager;
import org.taltanor.optiX.chunks.degradation.ChunkDegradationManager;
import org.taltanor.optiX.commands.OptiXCommandExecutor;
import org.taltanor.optiX.config.OptiXConfig;
import org.taltanor.optiX.governor.TickGovernor;
import org.taltanor.optiX.monitoring.LagMonitor;
import org.taltanor.optiX.performance.BlockEntityTickScheduler;
import org.taltanor.optiX.performance.EntityAIOptimizer;
import org.taltanor.optiX.performance.HopperBatcher;
import org.taltanor.optiX.performance.ItemEntityOptimizer;
import org.taltanor.optiX.performance.MemoryManager;
import org.taltanor.optiX.performance.MobCapManager;
import org.taltanor.optiX.performance.ParticleLimiter;
import org.taltanor.optiX.performance.PlayerViewDistanceManager;
import org.taltanor.optiX.performance.ProjectileTickManager;
import org.taltanor.optiX.performance.RedstoneController;
import org.taltanor.optiX.performance.TickBudgetEnforcer;
import org.taltanor.optiX.performance.VehicleProcessor;

/**
 * OptiX - Main plugin class.
 * 
 * A Minecraft server performance-governance plugin that wires up the lag
 * monitor, tick governor, chunk management and the individual optimizers.
 */
public final class OptiX extends JavaPlugin implements Listener {
    
    /**
     * Built in onLoad, so it is ready before onEnable reads isEnabled and passes it to every
     * subsystem.
     */
    private OptiXConfig config;
    private LagMonitor lagMonitor;
    private ChunkManager chunkManager;
    private TickGovernor tickGovernor;
    /**
     * Stays null unless PacketEvents was found in onLoad and onEnable got past the enabled check;
     * the same holds for packetThrottleManager.
     */
    private org.taltanor.optiX.packets.PacketOptimizer packetOptimizer;
    private org.taltanor.optiX.packets.PacketThrottleManager packetThrottleManager;
    /**
     * Handle of the repeating chunk decay-and-unload timer, kept so onDisable can cancel it.
     */
    private BukkitTask chunkUnloadTask;
    /**
     * Turns true on the first WorldLoadEvent and never goes back; in this class it only gates the
     * one-time "Worlds initialized" log line.
     */
    private boolean worldsInitialized = false;
    /**
     * Set only in onLoad from the class check; onEnable uses it to build the packet classes and
     * onDisable uses it to terminate the PacketEvents API.
     */
    private boolean packetEventsLoaded = false;
    private MobCapManager mobCapManager;
    private HopperBatcher hopperBatcher;
    private RedstoneController redstoneController;
    private PlayerViewDistanceManager playerViewDistanceManager;
    private MemoryManager memoryManager;
    private TickBudgetEnforcer tickBudgetEnforcer;
    private ItemEntityOptimizer itemEntityOptimizer;
    private ProjectileTickManager projectileTickManager;
    private EntityAIOptimizer entityAIOptimizer;
    private ParticleLimiter particleLimiter;
    private BlockEntityTickScheduler blockEntityTickScheduler;
    private VehicleProcessor vehicleProcessor;
    
    @Override
    public void onLoad() {
        // Check for PacketEvents before anything else
        try {
            // Class.forName throws ClassNotFoundException when the library is not on the
            // classpath, and the catch turns that into a false flag rather than a failed load.
            Class.forName("com.github.retrooper.packetevents.PacketEvents");
            packetEventsLoaded = true;
            getLogger().info("PacketEvents detected; initialization deferred to onEnable().");
        } catch (ClassNotFoundException e) {
            getLogger().warning("PacketEvents not found. Packet optimizations will be disabled.");
            packetEventsLoaded = false;
        }
        
        // Load configuration
        saveDefaultConfig();
        // saveDefaultConfig runs first so that a fresh install has config.yml on disk before
        // OptiXConfig reads it.
        config = new OptiXConfig(this);
        
        getLogger().info("OptiX bootstrapping...");
    }
    
    @Override
    public void onEnable() {
        getLogger().info("OptiX enabling...");

        // Show alpha build disclaimer in console (stylized)
        try {
            String version = this.getDescription().getVersion();
            getServer().getConsoleSender().sendMessage(ChatColor.RED + "[OptiX] " + ChatColor.WHITE + version + " " + ChatColor.RED + "ALPHA" + ChatColor.RESET + " - This is an alpha build. Use with caution.");
        } catch (Exception ignored) {}

        // Initialize core systems
        if (!config.isEnabled()) {
            // Returning here leaves every subsystem, listener, command and timer unset; the null
            // checks in onDisable let shutdown proceed in that state.
            getLogger().info("OptiX is disabled in configuration.");
            return;
        }
        
        // Initialize lag monitor
        lagMonitor = new LagMonitor(this, config);
        // The lag monitor is built and started before anything else because the governor, every
        // optimizer, the packet classes and the spawn throttle listener all take it as a
        // constructor argument.
        lagMonitor.start();
        
        // Initialize chunk management
        ChunkHeatMap heatMap = new ChunkHeatMap(config.getChunkHeatDecayRate());
        // The heat map built just above is shared: the chunk manager decays it and unloads from
        // it, while the ChunkActivityListener registered below is given the same instance.
        ChunkDegradationManager degradationManager = new ChunkDegradationManager(config);
        chunkManager = new ChunkManager(config, heatMap, degradationManager);
        
        // Initialize tick governor
        tickGovernor = new TickGovernor(this, config, lagMonitor);
        tickGovernor.start();
        
        // Initialize subsystems
        mobCapManager = new MobCapManager(this, config, lagMonitor);
        // The mob cap manager is only registered here, not started, and onDisable turns it off
        // through setEnabled rather than stop.
        mobCapManager.register();
        
        hopperBatcher = new HopperBatcher(this, config, lagMonitor);
        hopperBatcher.start();
        
        redstoneController = new RedstoneController(this, config, lagMonitor);
        redstoneController.start();
        
        playerViewDistanceManager = new PlayerViewDistanceManager(this, config, lagMonitor);
        playerViewDistanceManager.start();
        
        memoryManager = new MemoryManager(this, config, lagMonitor);
        memoryManager.start();
        
        tickBudgetEnforcer = new TickBudgetEnforcer(this, config, lagMonitor);
        tickBudgetEnforcer.start();
        
        itemEntityOptimizer = new ItemEntityOptimizer(this, config, lagMonitor);
        itemEntityOptimizer.start();
        
        projectileTickManager = new ProjectileTickManager(this, config, lagMonitor);
        projectileTickManager.start();
        
        entityAIOptimizer = new EntityAIOptimizer(this, config, lagMonitor);
        entityAIOptimizer.start();
        
        particleLimiter = new ParticleLimiter(this, config, lagMonitor);
        // ParticleLimiter is the only subsystem here given both a register and a start call.
        particleLimiter.register();
        particleLimiter.start();
        
        blockEntityTickScheduler = new BlockEntityTickScheduler(this, config, lagMonitor);
        blockEntityTickScheduler.start();
        
        vehicleProcessor = new VehicleProcessor(this, config, lagMonitor);
        vehicleProcessor.start();
        
        // Initialize packet optimization (if PacketEvents available)
        if (packetEventsLoaded) {
            // The throttle manager is built first because the optimizer takes it as a constructor
            // argument.
            packetThrottleManager = new org.taltanor.optiX.packets.PacketThrottleManager(config, lagMonitor);
            packetOptimizer = new org.taltanor.optiX.packets.PacketOptimizer(this, config, lagMonitor, packetThrottleManager);
            getLogger().info("Packet optimization systems initialized (stubbed if PacketEvents unavailable).");
        }
        
        // Register event listeners
        getServer().getPluginManager().registerEvents(this, this);
        // Registering this class wires up the join, quit and world-load handlers below.
        getServer().getPluginManager().registerEvents(new org.taltanor.optiX.listeners.ChunkActivityListener(heatMap), this);
        
        // Register packet smoother
        getServer().getPluginManager().registerEvents(new EntityPacketSmoother(this), this);
        
        // Register spawn throttle listener
        getServer().getPluginManager().registerEvents(
            new org.taltanor.optiX.listeners.MobSpawnThrottleListener(config, lagMonitor, this),
            this
        );
        
        // Register commands
        getCommand("opt").setExecutor(new OptiXCommandExecutor(this));
        
        // Schedule chunk management tasks
        scheduleChunkManagementTasks();
        
        getLogger().info("OptiX enabled. Waiting for worlds to load...");
    }
    
    @Override
    public void onDisable() {
        getLogger().info("OptiX shutting down...");
        // Each call is guarded because onEnable may have returned before creating the object.
        if (lagMonitor != null) lagMonitor.stop();
        if (tickGovernor != null) tickGovernor.stop();
        if (chunkUnloadTask != null) chunkUnloadTask.cancel();
        if (mobCapManager != null) mobCapManager.setEnabled(false);
        
        // Shutdown subsystems
        if (hopperBatcher != null) hopperBatcher.stop();
        if (redstoneController != null) redstoneController.stop();
        if (playerViewDistanceManager != null) playerViewDistanceManager.stop();
        if (memoryManager != null) memoryManager.stop();
        if (tickBudgetEnforcer != null) tickBudgetEnforcer.stop();
        if (itemEntityOptimizer != null) itemEntityOptimizer.stop();
        if (projectileTickManager != null) projectileTickManager.stop();
        if (entityAIOptimizer != null) entityAIOptimizer.stop();
        if (particleLimiter != null) particleLimiter.stop();
        if (blockEntityTickScheduler != null) blockEntityTickScheduler.stop();
        if (vehicleProcessor != null) vehicleProcessor.stop();
        
        if (packetEventsLoaded) {
            // Reached only when the class check in onLoad succeeded, so the PacketEvents reference
            // resolves.
            com.github.retrooper.packetevents.PacketEvents.getAPI().terminate();
        }
        
        getLogger().info("OptiX shut down complete.");
    }
    
    @EventHandler
    public void onPlayerJoinViewDistance(org.bukkit.event.player.PlayerJoinEvent event) {
        if (playerViewDistanceManager != null) {
            // Forwards the joining player to the view distance manager; the quit handler below
            // forwards departures the same way.
            playerViewDistanceManager.onPlayerJoin(event.getPlayer());
        }
    }
    
    @EventHandler
    public void onPlayerQuitViewDistance(org.bukkit.event.player.PlayerQuitEvent event) {
        if (playerViewDistanceManager != null) {
            playerViewDistanceManager.onPlayerQuit(event.getPlayer());
        }
    }
    
    @EventHandler
    public void onWorldLoad(org.bukkit.event.world.WorldLoadEvent event) {
        org.bukkit.World world = event.getWorld();
        
        // Save world immediately
        try {
            // Saves the newly loaded world at once; a failure is logged as a warning and does not
            // stop the preload and datapack steps below.
            world.save();
            getLogger().info("World saved successfully: " + world.getName());
        } catch (Exception e) {
            getLogger().warning("Failed to save world: " + world.getName() + " - " + e.getMessage());
        }
        
        // Preload chunks around spawn
        int preloadRadius = config.getWorldPreloadRadius(world.getName());
        // The radius is looked up per world by name, and a value of zero or less skips preloading
        // for that world.
        if (preloadRadius > 0) {
            preloadChunksAroundSpawn(world, preloadRadius);
        }
        
        // Ensure lighting datapack is present
        ensureLightingDatapack(world);
        
        // Only the first world to load logs this and sets the flag; later worlds go straight to
        // the per-world log line.
        if (!worldsInitialized) {
            getLogger().info("Worlds initialized. Starting active governance...");
            worldsInitialized = true;
        }
        getLogger().info("World loaded: " + event.getWorld().getName());
    }
    
    /**
     * Preloads chunks in a square of the given radius around the world spawn,
     * five chunks per tick.
     */
    private void preloadChunksAroundSpawn(org.bukkit.World world, int radius) {
        org.bukkit.Location spawn = world.getSpawnLocation();
        // Shifting right by 4 divides by 16 and rounds toward negative infinity, which turns block
        // coordinates into chunk coordinates even for negative values: block X 37 gives chunk 2,
        // and block X -1 gives chunk -1.
        int spawnChunkX = spawn.getBlockX() >> 4;
        int spawnChunkZ = spawn.getBlockZ() >> 4;
        
        // The square is 2r+1 chunks on each side, so radius 2 gives 5 × 5 = 25 chunks.
        final int totalChunks = (radius * 2 + 1) * (radius * 2 + 1);
        getLogger().info("Preloading " + totalChunks + " chunks (radius " + radius + ") for world: " + world.getName());
        
        new org.bukkit.scheduler.BukkitRunnable() {
            // The cursor lives in the runnable so each tick resumes where the last batch stopped;
            // z is the inner axis and x the outer one.
            int x = -radius;
            int z = -radius;
            int loaded = 0;
            
            @Override
            public void run() {
                int batch = 0;
                // At most five chunks load per tick, which spreads the synchronous loads out;
                // radius 2 finishes its 25 chunks in five ticks.
                while (batch < 5 && x <= radius) {
                    int chunkX = spawnChunkX + x;
                    int chunkZ = spawnChunkZ + z;
                    // load(true) lets the server generate the chunk if it does not exist yet.
                    world.getChunkAt(chunkX, chunkZ).load(true);
                    loaded++;
                    
                    z++;
                    // When z passes the edge it wraps back to -radius and x advances one column,
                    // so the square is walked column by column.
                    if (z > radius) {
                        z = -radius;
                        x++;
                    }
                    batch++;
                }
                
                // x above radius means every column is done, so the timer logs the count, which by
                // then equals totalChunks, and cancels itself.
                if (x > radius) {
                    getLogger().info("Preload complete for world: " + world.getName() + " (" + loaded + " chunks)");
                    cancel();
                }
            }
        }.runTaskTimer(this, 1L, 1L);
    }
    
    /**
     * Ensures the no-op datapack is present in the world's datapacks folder.
     */
    private void ensureLightingDatapack(org.bukkit.World world) {
        // Inject a fake datapack (optiX_fake.zip) if not present
        java.io.File datapacksDir = new java.io.File(world.getWorldFolder(), "datapacks");
        // Creates the datapacks folder under the world folder when it is missing, so the zip has
        // somewhere to be written.
        if (!datapacksDir.exists()) {
            datapacksDir.mkdirs();
        }
        java.io.File fakePack = new java.io.File(datapacksDir, "optiX_fake.zip");
        // Only the file's existence is checked, so an existing file with this name is left as it
        // is, whatever it contains.
        if (!fakePack.exists()) {
            try {
                // pack.mcmeta is first written into a temporary directory, then copied into the
                // zip as its only entry.
                java.nio.file.Path tempDir = java.nio.file.Files.createTempDirectory("optiX_fake");
                java.io.File packMcmeta = new java.io.File(tempDir.toFile(), "pack.mcmeta");
                // The metadata is the pack's only content; no data files are added.
                String mcmeta = "{\n  \"pack\": {\n    \"pack_format\": 8,\n    \"description\": \"OptiX Fake Datapack (no-op)\"\n  }\n}";
                java.nio.file.Files.write(packMcmeta.toPath(), mcmeta.getBytes());
                // try-with-resources closes the zip stream, which finishes the archive, before the
                // temporary directory is cleaned up.
                try (java.util.zip.ZipOutputStream zos = new java.util.zip.ZipOutputStream(java.nio.file.Files.newOutputStream(fakePack.toPath()))) {
                    zipFile(packMcmeta, "pack.mcmeta", zos);
                }
                // Clean up temp dir
                try (java.util.stream.Stream<java.nio.file.Path> walk = java.nio.file.Files.walk(tempDir)) {
                    // Sorting paths in reverse order puts each file ahead of its parent directory,
                    // so the directory is empty by the time it is deleted; a failed delete is
                    // ignored.
                    walk.sorted((a, b) -> b.compareTo(a)).forEach(p -> {
                        try { java.nio.file.Files.delete(p); } catch (IOException ignored) {}
                    });
                }
                getLogger().info("Injected OptiX fake datapack for world: " + world.getName());
            } catch (IOException e) {
                // Any I/O failure, whether from the temporary directory or the zip, only logs a
                // warning, and world loading continues.
                getLogger().warning("Failed to inject fake datapack for world " + world.getName() + ": " + e.getMessage());
            }
        }
    }

    private void zipFile(java.io.File file, String entryName, java.util.zip.ZipOutputStream zos) throws IOException {
        // Writes one entry named entryName that holds the file's bytes; the caller owns the stream
        // and closes it.
        java.util.zip.ZipEntry entry = new java.util.zip.ZipEntry(entryName);
        zos.putNextEntry(entry);
        java.nio.file.Files.copy(file.toPath(), zos);
        zos.closeEntry();
    }
    
    /**
     * Execute a task synchronously (main thread).
     * If already on main thread, executes immediately.
     */
    public void runSync(Runnable task) {
        // On the main thread the task runs inline before runSync returns; from any other thread it
        // is queued for a later server tick and runSync returns at once.
        if (Bukkit.isPrimaryThread()) {
            task.run();
        } else {
            Bukkit.getScheduler().runTask(this, task);
        }
    }
    
    /**
     * Schedules chunk management tasks.
     */
    private void scheduleChunkManagementTasks() {
        // Chunk unloading and decay - run on main thread
        int unloadInterval = config.getChunkUnloadInterval();
        // Both the first delay and the period are the configured interval in server ticks. Since
        // runTaskTimer already runs on the main thread, the runSync wrapper runs its body inline.
        chunkUnloadTask = getServer().getScheduler().runTaskTimer(this, () -> {
            runSync(() -> {
                // Decay is applied before unloading, so chunks are judged by their freshly decayed
                // heat.
                if (chunkManager != null) {
                    // Apply heat map decay and unload cold chunks
                    chunkManager.getHeatMap().applyDecay();
                    chunkManager.unloadColdChunks();
                }
            });
        }, unloadInterval, unloadInterval);
    }
    
    /**
     * Gets the configuration instance.
     */
    public OptiXConfig getOptiXConfig() {
        // Like the getters below, returns whatever onLoad or onEnable built, which is null for
        // anything they did not create.
        return config;
    }
    
    /**
     * Gets the lag monitor instance.
     */
    public LagMonitor getLagMonitor() {
        return lagMonitor;
    }
    
    /**
     * Gets the chunk manager instance.
     */
    public ChunkManager getChunkManager() {
        return chunkManager;
    }
    
    /**
     * Gets the tick governor instance.
     */
    public TickGovernor getTickGovernor() {
        return tickGovernor;
    }
    
    /**
     * Gets the packet optimizer instance.
     */
    public org.taltanor.optiX.packets.PacketOptimizer getPacketOptimizer() {
        // Null unless PacketEvents was detected and the plugin is enabled.
        return packetOptimizer;
    }
    
    /**
     * Gets the packet throttle manager instance.
     */
    public org.taltanor.optiX.packets.PacketThrottleManager getPacketThrottleManager() {
        return packetThrottleManager;
    }
    
    /**
     * Checks if PacketEvents is loaded and available.
     */
    public boolean isPacketEventsLoaded() {
        return packetEventsLoaded;
    }
    
    /**
     * Gets the mob cap manager instance.
     */
    public MobCapManager getMobCapManager() {
        return mobCapManager;
    }
    
    /**
     * Gets the hopper batcher instance.
     */
    public HopperBatcher getHopperBatcher() {
        return hopperBatcher;
    }
    
    /**
     * Gets the redstone controller instance.
     */
    public RedstoneController getRedstoneController() {
        return redstoneController;
    }
    
    /**
     * Gets the player view distance manager instance.
     */
    public PlayerViewDistanceManager getPlayerViewDistanceManager() {
        return playerViewDistanceManager;
    }
    
    /**
     * Gets the memory manager instance.
     */
    public MemoryManager getMemoryManager() {
        return memoryManager;
    }
    
    /**
     * Gets the tick budget enforcer instance.
     */
    public TickBudgetEnforcer getTickBudgetEnforcer() {
        return tickBudgetEnforcer;
    }
    
    /**
     * Gets the item entity optimizer instance.
     */
    public ItemEntityOptimizer getItemEntityOptimizer() {
        return itemEntityOptimizer;
    }
    
    /**
     * Gets the projectile tick manager instance.
     */
    public ProjectileTickManager getProjectileTickManager() {
        return projectileTickManager;
    }
    
    /**
     * Gets the entity AI optimizer instance.
     */
    public EntityAIOptimizer getEntityAIOptimizer() {
        return entityAIOptimizer;
    }
    
    /**
     * Gets the particle limiter instance.
     */
    public ParticleLimiter getParticleLimiter() {
        return particleLimiter;
    }
    
    /**
     * Gets the block entity tick scheduler instance.
     */
    public BlockEntityTickScheduler getBlockEntityTickScheduler() {
        return blockEntityTickScheduler;
    }
    
    /**
     * Gets the vehicle processor instance.
     */
    public VehicleProcessor getVehicleProcessor() {
        return vehicleProcessor;
    }
    
    /**
     * Entity packet smoother.
     * Tracks players for a short period right after they join.
     */
    public class EntityPacketSmoother implements Listener {
        
        private final Plugin plugin;
        /**
         * Holds players who joined within roughly the last 62 ticks; it is touched only on the
         * main thread, through the join event and its synchronous timer.
         */
        private final Set<Player> smoothingPlayers = new HashSet<>();
        
        public EntityPacketSmoother(Plugin plugin) {
            this.plugin = plugin;
        }
        
        /**
         * MONITOR priority makes this handler run after every other handler for the join event.
         */
        @EventHandler(priority = org.bukkit.event.EventPriority.MONITOR)
        public void onPlayerJoin(org.bukkit.event.player.PlayerJoinEvent event) {
            Player player = event.getPlayer();
            // A player who rejoins appears in the set only once, but each join starts its own
            // timer, and whichever timer finishes first removes the player.
            smoothingPlayers.add(player);
            
            // Remove smoothing after about 3 seconds (60 ticks)
            new org.bukkit.scheduler.BukkitRunnable() {
                int ticks = 0;
                
                @Override
                public void run() {
                    // ticks is checked before it is incremented, so the check first sees 61 on the
                    // 62nd run, about three seconds after the join; a player who goes offline is
                    // removed on the next run.
                    if (!player.isOnline() || ticks > 60) {
                        smoothingPlayers.remove(player);
                        cancel();
                        return;
                    }
                    ticks++;
                }
            }.runTaskTimer(plugin, 1, 1);
        }
    }
    

}
