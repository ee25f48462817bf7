// Stand-in (stubs/) for the server's scheduler, advanced one tick at a time by Server.tick. Async tasks
// run on the tick too, so a run is the same every time.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.logging.Level;

import org.bukkit.Server;
import org.bukkit.plugin.Plugin;

public class StandInScheduler implements BukkitScheduler {
    private final Server server;
    private final List<BukkitTask> tasks = new ArrayList<>();
    private long currentTick;
    private long nextId;

    public StandInScheduler(Server server) { this.server = server; }

    private BukkitTask schedule(Plugin plugin, Runnable task, long delay, long period) {
        BukkitTask t = new BukkitTask(plugin, task, currentTick + Math.max(1L, delay), period, nextId++);
        tasks.add(t);
        return t;
    }

    @Override public BukkitTask runTask(Plugin plugin, Runnable task) { return schedule(plugin, task, 0L, 0L); }
    @Override public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) { return schedule(plugin, task, delay, 0L); }
    /**
     * A negative period repeats each tick; Bukkit runs it once.
     */
    @Override public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) { return schedule(plugin, task, delay, Math.max(1L, period)); }
    @Override public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) { return runTask(plugin, task); }
    @Override public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) { return runTaskTimer(plugin, task, delay, period); }

    public void cancelTasks(Plugin plugin) { for (BukkitTask t : tasks) if (t.owner == plugin) t.cancel(); }

    /** Runs every task due at the next tick, oldest first; a repeating task is put back by its period. */
    public void tick() {
        currentTick++;
        List<BukkitTask> due = new ArrayList<>();
        for (BukkitTask t : tasks) if (!t.cancelled && t.nextRun <= currentTick) due.add(t);
        due.sort(Comparator.comparingLong((BukkitTask t) -> t.nextRun).thenComparingLong(t -> t.id));
        for (BukkitTask t : due) {
            if (t.cancelled) continue;
            if (t.period > 0) t.nextRun = currentTick + t.period;
            else t.cancelled = true;
            // An Error escapes and stops the tick; Bukkit logs any Throwable.
            try {
                t.task.run();
            } catch (RuntimeException e) {
                server.log(Level.WARNING, "Task of " + t.owner.getName() + " threw an exception", e);
            }
        }
        tasks.removeIf(t -> t.cancelled);
    }
}
