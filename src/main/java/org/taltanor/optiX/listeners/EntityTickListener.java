/*
 * Throttles ticking of non-player entities that are far from every player, using Paper's
 * per-entity tick event through reflection. isAvailable only checks that the event class exists.
 * register looks up the event's accessor methods once, creates a listener and registers an
 * executor that skips cancelled events, dead entities and players before calling handleEntityTick.
 * handleEntityTick checks mobs, then projectiles, then vehicles, each only while its optimizer
 * reports it is optimizing. It cancels the tick on even ticksLived values when no player is inside
 * that category's radius.
 */
package org.taltanor.optiX.listeners;

import java.lang.reflect.Method;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Boat;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Horse;
import org.bukkit.entity.Minecart;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Pig;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.Strider;
import org.bukkit.event.Event;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;
import org.taltanor.optiX.performance.EntityAIOptimizer;
import org.taltanor.optiX.performance.ProjectileTickManager;
import org.taltanor.optiX.performance.VehicleProcessor;

public class EntityTickListener implements Listener {

    /**
     * Radii are half-widths of a square in blocks, compared on X and Z only, so height difference
     * never matters.
     */
    private static final int AI_RADIUS = 32;
    private static final int VEHICLE_RADIUS = 32;
    private static final int PROJECTILE_RADIUS = 24;
    
    private final EntityAIOptimizer aiOptimizer;
    private final VehicleProcessor vehicleProcessor;
    private final ProjectileTickManager projectileManager;
    
    private static final String EVENT_CLASS_NAME = "io.papermc.paper.event.entity.EntityTickEvent";
    
    /**
     * Any of the three collaborators may be null; handleEntityTick then skips that category
     * instead of failing.
     */
    public EntityTickListener(EntityAIOptimizer aiOptimizer, 
                             VehicleProcessor vehicleProcessor,
                             ProjectileTickManager projectileManager) {
        this.aiOptimizer = aiOptimizer;
        this.vehicleProcessor = vehicleProcessor;
        this.projectileManager = projectileManager;
    }
    
    /**
     * Lets callers decide whether to call register; it checks only that the class exists, not the
     * methods register needs.
     */
    public static boolean isAvailable() {
        try {
            Class.forName(EVENT_CLASS_NAME);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }
    
    public static EntityTickListener register(JavaPlugin plugin, 
                                             EntityAIOptimizer ai,
                                             VehicleProcessor vp,
                                             ProjectileTickManager ptm) {
        try {
            // The Paper event is accessed reflectively so the plugin still loads where it does not exist
            Class<?> eventClass = Class.forName(EVENT_CLASS_NAME);
            
            // Looked up once and reused for every event; if any method is missing, the catch below
            // logs a warning and register returns null.
            Method getEntity = eventClass.getMethod("getEntity");
            Method isCancelled = eventClass.getMethod("isCancelled");
            Method setCancelled = eventClass.getMethod("setCancelled", boolean.class);
            
            EntityTickListener listener = new EntityTickListener(ai, vp, ptm);
            
            // LOWEST priority makes this executor run before other handlers of the event, so
            // handlers at later priorities already see the cancelled state.
            plugin.getServer().getPluginManager().registerEvent(
                    eventClass.asSubclass(Event.class),
                    listener,
                    EventPriority.LOWEST,
                    (l, event) -> {
                        // Guards the reflective calls below, which would throw on an object of
                        // another type.
                        if (!eventClass.isInstance(event)) return;
                        
                        try {
                            // Ticks already cancelled elsewhere are left alone rather than
                            // re-evaluated.
                            boolean cancelled = (boolean) isCancelled.invoke(event);
                            if (cancelled) return;
                            
                            Entity entity = (Entity) getEntity.invoke(event);
                            if (entity.isDead()) return;
                            
                            // Players are never throttled, whatever their distance to others.
                            if (entity instanceof Player) return;
                            
                            World world = entity.getWorld();
                            Location loc = entity.getLocation();
                            
                            listener.handleEntityTick(entity, world, loc, setCancelled, event);
                            
                        } catch (Exception ignored) {}
                    },
                    plugin
            );
            
            plugin.getLogger().info("Registered Paper EntityTickEvent listener (mobs/vehicles/projectiles)");
            return listener;
            
        } catch (Exception e) {
            // Any reflection or registration failure leaves the plugin running without this
            // listener; callers must handle the null result.
            plugin.getLogger().warning("Failed to register EntityTickEvent listener: " + e.getMessage());
            return null;
        }
    }
    
    // Entities far from every player only tick on every other tick
    private void handleEntityTick(Entity entity, World world, Location loc, 
                                  Method setCancelled, Object event) throws Exception {
        
        // Mob is checked first, so a Pig, Horse or Strider far away is cancelled here on even
        // ticks; on odd ticks it falls through to the vehicle check, which also needs an even tick
        // and so does not cancel it either.
        if (entity instanceof Mob && aiOptimizer != null) {
            if (aiOptimizer.isOptimizing()) {
                if (!isNearPlayer(world, loc, AI_RADIUS)) {
                    // Example: an entity with ticksLived 100 is cancelled, while one with 101
                    // runs, so a far entity runs about every other tick.
                    if (entity.getTicksLived() % 2 == 0) {
                        setCancelled.invoke(event, true);
                        return;
                    }
                }
            }
        }
        
        // Unlike the mob check, the optimizer flag is tested before the entity type; the result is
        // the same.
        if (projectileManager != null && projectileManager.isOptimizing()) {
            if (entity instanceof Projectile) {
                if (!isNearPlayer(world, loc, PROJECTILE_RADIUS)) {
                    if (entity.getTicksLived() % 2 == 0) {
                        setCancelled.invoke(event, true);
                        return;
                    }
                }
            }
        }
        
        if (vehicleProcessor != null && vehicleProcessor.isOptimizing()) {
            if (isVehicle(entity)) {
                if (!isNearPlayer(world, loc, VEHICLE_RADIUS)) {
                    if (entity.getTicksLived() % 2 == 0) {
                        setCancelled.invoke(event, true);
                        return;
                    }
                }
            }
        }
    }
    
    /**
     * A fixed list of rideable types; other rideable entities are not treated as vehicles.
     */
    private boolean isVehicle(Entity entity) {
        return entity instanceof Minecart ||
               entity instanceof Boat ||
               entity instanceof Horse ||
               entity instanceof Pig ||
               entity instanceof Strider;
    }
    
    /**
     * Example: entity at (100, 64, 100) and player at (130, 200, 70) give dx 30 and dz 30, both
     * within 32, so it counts as near despite the height gap. Only players in the same world
     * count, and a world with no players returns false.
     */
    private boolean isNearPlayer(World world, Location loc, int radius) {
        for (Player player : world.getPlayers()) {
            Location ploc = player.getLocation();
            if (Math.abs(loc.getX() - ploc.getX()) <= radius &&
                Math.abs(loc.getZ() - ploc.getZ()) <= radius) {
                return true;
            }
        }
        return false;
    }
}
