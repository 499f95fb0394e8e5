// Stand-in for Folia: a player's scheduler; a task runs only while the player is online, else retired runs.
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

public class EntityScheduler {
    private final Player player;

    public EntityScheduler(Player player) { this.player = player; }

    public BukkitTask run(Plugin plugin, Consumer<BukkitTask> task, Runnable retired) {
        return new GlobalRegionScheduler().run(plugin, scheduled -> {
            if (player.isOnline()) task.accept(scheduled);
            else if (retired != null) retired.run();
        });
    }
}
