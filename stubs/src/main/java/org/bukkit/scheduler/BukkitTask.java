// Stand-in (stubs/) for a scheduled task.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

/**
 * Lacks Bukkit's getTaskId, getOwner, isSync and isCancelled.
 */
public class BukkitTask {
    final Plugin owner;
    final Runnable task;
    final long period;
    final long id;
    long nextRun;
    boolean cancelled;

    BukkitTask(Plugin owner, Runnable task, long nextRun, long period, long id) {
        this.owner = owner;
        this.task = task;
        this.nextRun = nextRun;
        this.period = period;
        this.id = id;
    }

    public void cancel() { cancelled = true; }
}
