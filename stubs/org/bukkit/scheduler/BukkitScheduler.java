// Stand-in for the Bukkit API (no registry serves Paper): runs sync tasks on the main thread at their tick and
// async ones on other threads; the server's tick waits for the async tasks it started.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

import org.bukkit.Server;
import org.bukkit.plugin.Plugin;

public class BukkitScheduler {
    private final Server server;
    private final Map<Integer, BukkitTask> tasks = new ConcurrentSkipListMap<>();
    private final AtomicInteger ids = new AtomicInteger();
    private final ExecutorService asyncPool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "Server async worker");
        t.setDaemon(true);
        return t;
    });
    private final List<Future<?>> started = new ArrayList<>();

    public BukkitScheduler(Server server) { this.server = server; }

    private BukkitTask schedule(Plugin plugin, Runnable body, long delay, long period, boolean async) {
        int id = ids.incrementAndGet();
        BukkitTask task = new BukkitTask(this, id, plugin, body, server.getCurrentTick() + Math.max(1, delay), period, async);
        tasks.put(id, task);
        return task;
    }

    public BukkitTask runTask(Plugin plugin, Runnable task) { return schedule(plugin, task, 0, 0, false); }
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) { return schedule(plugin, task, delay, 0, false); }
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, delay, Math.max(1, period), false);
    }
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) { return schedule(plugin, task, 0, 0, true); }
    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, delay, Math.max(1, period), true);
    }

    public void cancelTask(int taskId) {
        BukkitTask task = tasks.remove(taskId);
        if (task != null) task.markCancelled();
    }

    /** Host hook: cancels every task of a plug-in, as disabling it does. */
    public void cancelTasks(Plugin plugin) {
        for (BukkitTask t : new ArrayList<>(tasks.values())) {
            if (t.plugin == plugin) cancelTask(t.id);
        }
    }

    /** Host hook: the number of tasks still scheduled. */
    public int getPendingCount() { return tasks.size(); }

    /** Host hook: runs the tasks due at this tick, sync ones here and async ones on a worker. */
    public void runDue(long tick) {
        for (BukkitTask t : new ArrayList<>(tasks.values())) {
            if (t.isCancelled() || t.nextRun > tick) continue;
            if (t.period > 0) t.nextRun = tick + t.period;
            else tasks.remove(t.id);
            if (t.async) started.add(asyncPool.submit(() -> runSafely(t)));
            else runSafely(t);
        }
    }

    /** Host hook: waits for the async tasks that runDue started. */
    public void awaitAsync() {
        for (Future<?> f : started) {
            try {
                f.get();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } catch (ExecutionException ignored) {
                // runSafely has logged it
            }
        }
        started.clear();
    }

    private void runSafely(BukkitTask t) {
        try {
            t.body.run();
        } catch (Throwable e) {
            t.plugin.getLogger().log(Level.WARNING, "Task #" + t.id + " for " + t.plugin.getName() + " generated an exception", e);
        }
    }
}
