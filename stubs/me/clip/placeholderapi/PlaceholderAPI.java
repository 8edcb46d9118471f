// Stand-in for the PlaceholderAPI plug-in (not served by any registry): expands a player's placeholders in text.
package me.clip.placeholderapi;

import org.bukkit.entity.Player;

public final class PlaceholderAPI {
    private PlaceholderAPI() {}

    /** Expands %player_name% from the player. */
    public static String setPlaceholders(Player player, String text) {
        return text.replace("%player_name%", player.getName());
    }
}
