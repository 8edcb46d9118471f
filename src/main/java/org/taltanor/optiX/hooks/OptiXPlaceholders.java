/*
 * Passes text through PlaceholderAPI by reflection, so the plugin runs without that library on the
 * classpath. Detection runs once in the constructor, and when it fails setPlaceholders returns its
 * input unchanged.
 */
package org.taltanor.optiX.hooks;

import java.lang.reflect.Method;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.taltanor.optiX.OptiX;

public class OptiXPlaceholders {

    private final OptiX plugin;
    private boolean available = false;
    private Method setPlaceholdersMethod;

    public OptiXPlaceholders(OptiX plugin) {
        this.plugin = plugin;
        detect();
    }

    private void detect() {
        try {
            // Both the plugin lookup and the class and method lookup must succeed before available
            // is set.
            Plugin papi = Bukkit.getPluginManager().getPlugin("PlaceholderAPI");
            if (papi == null) return;
            Class<?> clazz = Class.forName("me.clip.placeholderapi.PlaceholderAPI");
            setPlaceholdersMethod = clazz.getMethod("setPlaceholders", Player.class, String.class);
            available = true;
            plugin.getLogger().info("PlaceholderAPI detected: setPlaceholders available");
        } catch (Exception e) {
            plugin.getLogger().info("PlaceholderAPI not found: placeholder integration disabled");
        }
    }

    public boolean isAvailable() {
        return available;
    }

    public String setPlaceholders(Player player, String text) {
        if (!available || setPlaceholdersMethod == null) return text;
        try {
            // The target is null because setPlaceholders is static; any invocation error returns
            // the original text.
            return (String) setPlaceholdersMethod.invoke(null, player, text);
        } catch (Exception e) {
            return text;
        }
    }
}
