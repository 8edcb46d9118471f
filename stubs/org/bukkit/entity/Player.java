// Stand-in for the Bukkit API (no registry serves Paper): a connected player; messages it gets can be read back.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerTeleportEvent;

public class Player extends LivingEntity implements CommandSender {
    private final String name;
    private final Set<String> permissions = new HashSet<>();
    private final List<String> messages = new ArrayList<>();
    private boolean online = true;
    private int viewDistance;
    private int clientViewDistance = 10;

    public Player(String name, Location location, int viewDistance) {
        super(EntityType.PLAYER, location);
        this.name = name;
        this.viewDistance = viewDistance;
    }

    public String getName() { return name; }
    @Override public void sendMessage(String message) { messages.add(message); }
    @Override public boolean hasPermission(String permission) { return permissions.contains(permission); }

    /** Host hook: grants a permission. */
    public void addPermission(String permission) { permissions.add(permission); }

    /** Host hook: every message this player received, oldest first. */
    public List<String> getMessages() { return messages; }

    public boolean isOnline() { return online; }

    /** Host hook: set when the player quits. */
    public void setOnline(boolean online) { this.online = online; }

    public int getViewDistance() { return viewDistance; }
    public void setViewDistance(int viewDistance) { this.viewDistance = viewDistance; }
    public int getClientViewDistance() { return clientViewDistance; }

    /** Host hook: the view distance the client asks for. */
    public void setClientViewDistance(int clientViewDistance) { this.clientViewDistance = clientViewDistance; }

    /** Host hook: the client walks to a place; fires PlayerMoveEvent and moves unless it was cancelled. */
    public boolean move(Location to) {
        PlayerMoveEvent event = new PlayerMoveEvent(this, getLocation(), to.clone());
        Bukkit.getPluginManager().callEvent(event);
        return !event.isCancelled() && super.teleport(to);
    }

    @Override
    public boolean teleport(Location to) {
        PlayerTeleportEvent event = new PlayerTeleportEvent(this, getLocation(), to.clone());
        Bukkit.getPluginManager().callEvent(event);
        return !event.isCancelled() && super.teleport(to);
    }
}
