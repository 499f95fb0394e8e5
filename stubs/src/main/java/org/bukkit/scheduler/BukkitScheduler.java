// Stand-in for the Bukkit API: runs tasks on the server's ticks.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;

public class BukkitScheduler {
    private final List<BukkitTask> tasks = new ArrayList<>();
    private long now;

    public BukkitTask runTask(Plugin plugin, Runnable task) { return runTaskLater(plugin, task, 1); }

    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return runTaskTimer(plugin, task, delay, 0);
    }

    /** Runs the task after delay ticks, at least one, then every period ticks while period is above 0. */
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        BukkitTask scheduled = new BukkitTask(task, now + Math.max(1, delay), period);
        tasks.add(scheduled);
        return scheduled;
    }

    /** One tick: runs each task that is due, in the order it was scheduled. */
    public void tick() {
        now++;
        for (BukkitTask scheduled : List.copyOf(tasks)) {
            if (scheduled.isCancelled() || scheduled.due > now) continue;
            // A task that does not repeat counts as cancelled once it has run.
            if (scheduled.period > 0) scheduled.due += scheduled.period;
            else scheduled.cancel();
            try {
                scheduled.task.run();
            } catch (RuntimeException e) {
                Logger.getLogger("Server").log(Level.WARNING, "A scheduled task failed", e);
            }
        }
        tasks.removeIf(BukkitTask::isCancelled);
    }
}
