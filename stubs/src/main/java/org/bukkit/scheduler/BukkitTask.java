// Stand-in for the Bukkit API: a task on the scheduler, which can be cancelled before it runs.
package org.bukkit.scheduler;

public class BukkitTask {
    final Runnable task;
    long due;
    final long period;
    private boolean cancelled;

    BukkitTask(Runnable task, long due, long period) {
        this.task = task;
        this.due = due;
        this.period = period;
    }

    public void cancel() { cancelled = true; }

    public boolean isCancelled() { return cancelled; }
}
