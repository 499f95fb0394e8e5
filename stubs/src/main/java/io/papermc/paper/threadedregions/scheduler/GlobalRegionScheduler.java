// Stand-in for Folia: the global region's scheduler, run by the stand-in server's tick.
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

public class GlobalRegionScheduler {

    public BukkitTask run(Plugin plugin, Consumer<BukkitTask> task) { return runDelayed(plugin, task, 1); }

    public BukkitTask runDelayed(Plugin plugin, Consumer<BukkitTask> task, long delay) {
        return runAtFixedRate(plugin, task, delay, 0);
    }

    /**
     * Folia rejects a delay or period below 1; this stub checks neither.
     */
    public BukkitTask runAtFixedRate(Plugin plugin, Consumer<BukkitTask> task, long delay, long period) {
        BukkitTask[] scheduled = new BukkitTask[1];
        scheduled[0] = Bukkit.getScheduler().runTaskTimer(plugin, () -> task.accept(scheduled[0]), delay, period);
        return scheduled[0];
    }
}
