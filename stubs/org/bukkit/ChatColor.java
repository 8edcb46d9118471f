// Stand-in for the Bukkit API (no registry serves Paper): chat colour codes.
package org.bukkit;

public enum ChatColor {
    RED('c'), WHITE('f'), RESET('r');

    private final char code;

    ChatColor(char code) { this.code = code; }

    @Override
    public String toString() { return "\u00a7" + code; }
}
