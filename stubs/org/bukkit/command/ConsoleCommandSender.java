// Stand-in for the Bukkit API (no registry serves Paper): the server console; prints what it gets and has every permission.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;

public class ConsoleCommandSender implements CommandSender {
    private final List<String> messages = new ArrayList<>();

    @Override
    public void sendMessage(String message) {
        messages.add(message);
        System.out.println(message.replaceAll("\u00a7.", ""));
    }

    @Override public boolean hasPermission(String permission) { return true; }

    /** Host hook: every message the console received, oldest first. */
    public List<String> getMessages() { return messages; }
}
