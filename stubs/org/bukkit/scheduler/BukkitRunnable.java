// Stand-in for the Bukkit API (no registry serves Paper): a task that can schedule and cancel itself.
package org.bukkit.scheduler;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

public abstract class BukkitRunnable implements Runnable {
    private BukkitTask task;

    public BukkitTask runTask(Plugin plugin) { return task = Bukkit.getScheduler().runTask(plugin, this); }
    public BukkitTask runTaskLater(Plugin plugin, long delay) { return task = Bukkit.getScheduler().runTaskLater(plugin, this, delay); }
    public BukkitTask runTaskTimer(Plugin plugin, long delay, long period) {
        return task = Bukkit.getScheduler().runTaskTimer(plugin, this, delay, period);
    }

    public void cancel() {
        if (task != null) task.cancel();
    }

    public int getTaskId() { return task == null ? -1 : task.getTaskId(); }
}
