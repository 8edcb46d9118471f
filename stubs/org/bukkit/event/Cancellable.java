// Stand-in for the Bukkit API (no registry serves Paper): an event a listener can cancel.
package org.bukkit.event;

public interface Cancellable {
    boolean isCancelled();
    void setCancelled(boolean cancel);
}
