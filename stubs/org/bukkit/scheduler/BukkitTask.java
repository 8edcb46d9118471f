// Stand-in for the Bukkit API (no registry serves Paper): a task held by the stand-in scheduler.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

/**
 * A concrete class in this stub, unlike Bukkit, where BukkitTask is an interface that the server
 * implements.
 */
public class BukkitTask {
    final int id;
    final Plugin plugin;
    final Runnable body;
    final long period;
    final boolean async;
    long nextRun;
    private volatile boolean cancelled;
    private final BukkitScheduler scheduler;

    BukkitTask(BukkitScheduler scheduler, int id, Plugin plugin, Runnable body, long nextRun, long period, boolean async) {
        this.scheduler = scheduler;
        this.id = id;
        this.plugin = plugin;
        this.body = body;
        this.nextRun = nextRun;
        this.period = period;
        this.async = async;
    }

    public int getTaskId() { return id; }
    public boolean isCancelled() { return cancelled; }
    public void cancel() { scheduler.cancelTask(id); }

    void markCancelled() { cancelled = true; }
}
